package com.obvelor.lisa.vse.stateful.jpamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.Environment;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Session;
import org.junit.jupiter.api.Test;

public class RequestTest {

    /** Leaves the session on the unit's own JDBC login instead of a pooled data source. */
    public static class OwnLogin implements SessionCustomizer {
        public void customize(Session session) {
        }
    }

    @Test
    public void bytesFollowANewBody() {
        Request request = new Request();
        request.setBodyText("first");
        request.getBodyBytes();
        request.setBodyText("second");
        assertEquals("second", new String(request.getBodyBytes()));
    }

    @Test
    public void bodyIsReadBackFromTheDatabase() {
        // named, so that the VSE unit needs no database pool to find its platform
        Environment.lisaProps.setProperty("eclipselink.target-database", "Derby");
        Map<String, String> props = new HashMap<>();
        props.put("eclipselink.target-database", "Derby");
        props.put("eclipselink.session.customizer", OwnLogin.class.getName());
        props.put("javax.persistence.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
        props.put("javax.persistence.jdbc.url", "jdbc:derby:memory:requestbody;create=true");
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("itko", props);
        try {
            Request request = new Request();
            request.setBodyText("<order id=\"7\"/>");
            EntityManager em = factory.createEntityManager();
            em.getTransaction().begin();
            em.persist(request);
            em.getTransaction().commit();
            em.close();
            factory.getCache().evictAll();

            em = factory.createEntityManager();
            assertEquals("<order id=\"7\"/>", em.find(Request.class, request.getId()).getBody());
            em.close();
        } finally {
            factory.close();
            Environment.lisaProps.remove("eclipselink.target-database");
        }
    }
}
