package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Loads classes and resources from a remote agent: the bytes are asked from the agent through the
 * {@link DiscoveryClient}. Resources are served from memory, or from copies in a temporary directory
 * when not in memory mode.
 */
public class AgentClassLoader extends ClassLoader {

    private final IAgentInfo m_info;
    private volatile boolean m_inMemory;
    private File m_dir;

    public AgentClassLoader(IAgentInfo info, boolean inMemory) {
        super(AgentClassLoader.class.getClassLoader());
        m_info = info;
        m_inMemory = inMemory;
    }

    public boolean isInMemory() {
        return m_inMemory;
    }

    public void setInMemory(boolean inMemory) {
        m_inMemory = inMemory;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        byte[] b;
        try {
            b = AgentClient.getInstance().getDiscoveryClient().getClassBytecode(m_info, name);
        } catch (JMSInvocationException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (b == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, b, 0, b.length);
    }

    protected URL findResource(String name) {
        final byte[] b;
        try {
            b = AgentClient.getInstance().getDiscoveryClient().getResourceBytes(m_info, name);
        } catch (JMSInvocationException e) {
            return null;
        }
        if (b == null) {
            return null;
        }
        try {
            if (m_inMemory) {
                return new URL("agent", null, -1, "/" + name, new URLStreamHandler() {
                    protected URLConnection openConnection(URL u) {
                        return new URLConnection(u) {
                            public void connect() {
                            }

                            public InputStream getInputStream() {
                                return new ByteArrayInputStream(b);
                            }
                        };
                    }
                });
            }
            File f = new File(getDir(), name);
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            try {
                out.write(b);
            } finally {
                out.close();
            }
            f.deleteOnExit();
            return f.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized File getDir() throws IOException {
        if (m_dir == null) {
            m_dir = File.createTempFile("agentcl", "");
            m_dir.delete();
            m_dir.mkdirs();
            m_dir.deleteOnExit();
        }
        return m_dir;
    }
}
