/*
 * Command-line tool and static helpers for service images stored as Traffic entities through JPA.
 * main sets the registry, named with -r or --registry or else the default, and then dispatches to
 * export as XML, delete or list. Every usage error is an IllegalArgumentException: one without a
 * message prints the help text, and one with a message prints that message. Deletion removes an
 * image's transactions, responses and conversations across several transactions before removing
 * the image itself, and falls back to renaming it with a _deleted_ prefix when a commit rolls
 * back; the list then skips renamed images.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Conversation;
import com.obvelor.lisa.vse.stateful.jpamodel.DataModel;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.lisa.vse.stateful.jpamodel.Transaction;
import com.obvelor.lisa.vse.stateful.jpamodel.xml.ServiceImageContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.RollbackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LegacySIManager
{

    private static final Log log = LogFactory.getLog(LegacySIManager.class.getName());

    /**
     * Resource lines and blank spacer lines, printed in this order by displayUsage.
     */
    private static final String[] HELP_SOURCE = { ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.0"), "",
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.1"), "",
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.2"),
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.3"), "",
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.4"),
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.5"), "",
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.6"), "",
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.7"),
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.8"),
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.9"), "",
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.10"),
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.11"), "",
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.12"),
    		ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.13") };

    private static final List<String> HELP_TEXT = new ArrayList<String>(Arrays.asList(HELP_SOURCE));

    public static void main(String[] args)
    {
        new Environment(ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.14"), 6);
        Environment.banner(ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.15"));

        try
        {
            // No arguments at all shows the usage text.
            if (args.length == 0)
                throw new IllegalArgumentException();

            String flag = args[0].toLowerCase();
            if ("-h".equals(flag) || "--help".equals(flag))
                throw new IllegalArgumentException();

            if ("-r".equals(flag) || "--registry".equals(flag))
            {
                // doRegistry throws before the shift when no name follows the flag, so the array
                // size below never goes negative; for example, -r reg -l leaves just -l.
                doRegistry(args);

                // shift the arguments in args to get rid of -r or --registry and the registry name

                String[] args2 = new String[args.length - 2];

                System.arraycopy(args, 2, args2, 0, args2.length);
                args = args2;

                // A registry flag and name with nothing after them also shows usage.
                if (args.length == 0)
                    throw new IllegalArgumentException();
                flag = args[0].toLowerCase();
            } else
            {
                Environment.setDefaultTestRegistry();
            }

            if ("-e".equals(flag) || "--export".equals(flag))
            {
                doServiceImageExport(args);
            } else if ("-d".equals(flag) || "--delete".equals(flag))
            {
                doServiceImageDelete(args);
            } else if ("-l".equals(flag) || "--list".equals(flag))
            {
                listServiceImages();
            } else
            { // to be safe
                throw new IllegalArgumentException();
            }

        } catch (IllegalArgumentException iae)
        {
            // A null message means a plain usage error; errors built with a message, such as an
            // unknown image name, print that message instead.
            if (iae.getMessage() == null)
            {
                displayUsage();
            } else
            {
                System.out.println(iae.getMessage());
            }
        } catch (Throwable th)
        {
            // Any other failure prints its stack trace, and main then returns normally.
            th.printStackTrace();
        }
    }

    private static void displayUsage()
    {
        for (final String line : HELP_TEXT)
            System.out.println(line);
    }

    private static void doRegistry(String[] args) throws IOException
    {
        if (args.length < 2)
            throw new IllegalArgumentException();

        Environment.setTestRegistry(args[1]);
    }

    private static void doServiceImageExport(String[] args)
    {
        // Export needs exactly the flag, the image name and the file name, and always writes
        // verbose XML.
        if (args.length == 3)
        {
            exportServiceImage(args[1], args[2], true);
        } else
        {
            throw new IllegalArgumentException();
        }
    }

    private static void doServiceImageDelete(String[] args)
    {
        // Delete needs exactly the flag and the image name.
        if (args.length == 2)
        {
            deleteServiceImage(args[1]);
        } else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Prints one line per image that is not hidden, as id, a colon and the name, reusing one
     * builder that is emptied after each line.
     */
    private static void listServiceImages()
    {
        final StringBuilder buffer = new StringBuilder();
        for (final Traffic serviceImage : getAllServiceImages())
        {
            buffer.append(serviceImage.getId()).append(": ").append(serviceImage.getServiceInfo());
            System.out.println(buffer);
            buffer.setLength(0);
        }
    }

    /**
     * An unknown name throws an IllegalArgumentException with a message, so main prints that
     * message rather than usage; a failure to open the file is wrapped in a RuntimeException.
     */
    public static void exportServiceImage(final String serviceImageName, final String fileName, final boolean verbose)
    {
        final Traffic serviceImage = getServiceImage(serviceImageName);

        if (serviceImage == null)
        {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.LegacySIManager.str.26", new Object[] { serviceImageName }));
        }

        final File file = new File(fileName);

        PrintWriter out = null;

        try
        {
            // The writer is closed once the XML has been written, so output left in the buffer
            // reaches the file.
            out = new PrintWriter(new FileWriter(file));
        } catch (Exception e)
        {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Exporter.str.1", new Object[] { file }), e);
        }

        if (verbose)
        {
            ServiceImageContext.writeVerboseXML(out, serviceImage);
        } else
        {
            ServiceImageContext.writeXML(out, serviceImage);
        }
        out.close();
    }

    public static void exportServiceImage(final String serviceImageName, final String fileName)
    {
        // Defaults to the verbose XML form.
        exportServiceImage(serviceImageName, fileName, true);
    }

    /**
     * Deletes a service image by persistence name. If the database rejects the delete, the service image is hidden by
     * renaming it instead.
     * 
     * @param serviceImageName
     *            the name of the service image to delete
     */
    public static void deleteServiceImage(final String serviceImageName)
    {
        log.info("Removing service image " + serviceImageName);
        Traffic serviceImage = getServiceImage(serviceImageName);

        // A missing image only logs a warning and returns, without error.
        if (serviceImage == null)
        {
            log.warn(serviceImageName + " not found in the database.");
            return;
        }

        try
        {
            EntityManager em = JpaUtil.getVSEUtil().getEm();
            // An already active transaction is reused after its persistence context is cleared;
            // otherwise a new transaction is begun.
            if (em.getTransaction().isActive())
            {
                log.info("Clearing entity manager");
                em.clear();
            } else
            {
                em.getTransaction().begin();
            }
            // merge returns the managed copy, and the removals below go through that copy.
            serviceImage = em.merge(serviceImage);

            // Iterates a copy because removeStatelessTransaction changes the image's own
            // collection.
            List<Transaction> stateless = new ArrayList<Transaction>(serviceImage.getStatelessTransactions());
            for (Transaction transaction : stateless)
            {
                serviceImage.removeStatelessTransaction(transaction);
                em.remove(transaction);
            }

            // Each response is unlinked from the image before it is removed.
            Response response = serviceImage.getUnknownConversationalRequestResponse();
            if (response != null)
            {
                serviceImage.setUnknownConversationalRequestResponse(null);
                em.remove(response);
            }

            response = serviceImage.getUnknownStatelessRequestResponse();
            if (response != null)
            {
                serviceImage.setUnknownStatelessRequestResponse(null);
                em.remove(response);
            }

            // This first commit covers the stateless transactions and both unknown-request
            // responses; clear then detaches every entity.
            em.getTransaction().commit();
            em.clear();

            em.getTransaction().begin();
            serviceImage = em.merge(serviceImage);

            // The conversations are copied while the image is managed, and the read transaction is
            // committed before the loop.
            List<Conversation> conversations = new ArrayList<Conversation>(serviceImage.getConversations());
            em.getTransaction().commit();
            // Each conversation commits in its own transaction, so if a later commit rolls back,
            // the conversations already removed stay removed before the rename fallback runs.
            for (Conversation conversation : conversations)
            {
                em.getTransaction().begin();

                em.merge(conversation);
                Transaction starter = conversation.getStarter();
                if (starter != null)
                {
                    conversation.setStarter(null);
                    em.remove(em.merge(starter));
                }
                serviceImage.removeConversation(conversation);
                em.remove(em.merge(conversation));
                em.getTransaction().commit();
                em.clear();
            }

            JpaUtil.getVSEUtil().flushAllCaches();

            // finally remove the service image itself
            em.getTransaction().begin();
            em.remove(em.merge(serviceImage));
            em.getTransaction().commit();
        } catch (RollbackException e)
        {
            log.warn("Caught a database exception trying to delete a service image, so we will hide the service image");
            hideServiceImage(serviceImageName);
        }

        log.info("Finished removing service image " + serviceImageName);

    }

    /**
     * Renames the image so listings skip it; for example, "Orders" at millisecond time 12345
     * becomes "_deleted_Orders12345".
     */
    private static void hideServiceImage(String name)
    {
        Traffic serviceImage = getServiceImage(name);
        EntityManager em = JpaUtil.getVSEUtil().getIsolatedEm();

        em.getTransaction().begin();
        serviceImage = em.merge(serviceImage);
        String newName = "_deleted_" + name + "" + String.valueOf(System.currentTimeMillis()) + "";
        serviceImage.setServiceInfo(newName);
        em.getTransaction().commit();
        em.close();
        log.info("renamed service image to " + newName);

    }

    /**
     * Loads by id through a DataModel session, which is ended with done(true) before the entity is
     * returned.
     */
    public static Traffic getServiceImage(long id)
    {
        DataModel session = new DataModel();
        Traffic traffic = session.get(Traffic.class, id);
        session.done(true);
        return traffic;
    }

    /**
     * Returns null when no row matches, since NoResultException is caught; the lookup runs in its
     * own entity manager, which is closed before returning.
     */
    public static Traffic getServiceImage(String serviceImageName)
    {
        Traffic traffic;
        EntityManager em = JpaUtil.getVSEUtil().getIsolatedEm();
        em.getTransaction().begin();
        Query query = em.createQuery("SELECT OBJECT(t) FROM Traffic t WHERE t.serviceInfo = :serviceInfo");
        query.setParameter("serviceInfo", serviceImageName);
        try
        {
            traffic = (Traffic) query.getSingleResult();
        } catch (NoResultException e)
        {
            traffic = null;
        }
        em.getTransaction().commit();
        em.close();
        return traffic;
    }

    public static List<Traffic> getAllServiceImages()
    {
        EntityManager em = JpaUtil.getVSEUtil().getIsolatedEm();
        em.getTransaction().begin();

        // In LIKE, an underscore matches any single character, so it is escaped to avoid excluding
        // names such as xdeleted.
        Query query = em.createQuery("SELECT OBJECT(t) FROM Traffic t where t.serviceInfo not like '!_deleted%' ESCAPE '!'");
        // Copied into a new list before the entity manager is closed, so the caller keeps a list
        // that does not depend on the closed entity manager.
        List<Traffic> serviceImages = new ArrayList<Traffic>(query.getResultList());
        em.getTransaction().commit();

        em.clear();
        em.close();
        return serviceImages;
    }

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private LegacySIManager()
    {
    }
}
