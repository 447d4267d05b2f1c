package com.obvelor.lisa.pathfinder.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.dynexec.ComplexObj;

import org.junit.jupiter.api.Test;

/**
 * EJB arguments turned into dynamic objects.
 */
class EjbSupportTest {

    public static class Point {
        private int x;

        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
    }

    public static class Line {
        private Point from;
        private Point to;

        public Point getFrom() { return from; }
        public void setFrom(Point from) { this.from = from; }
        public Point getTo() { return to; }
        public void setTo(Point to) { this.to = to; }
    }

    @Test
    void twoNullPropertiesOfOneTypeBothGetASetter() throws Exception {
        ComplexObj line = (ComplexObj) EjbSupport.toDynObject(Line.class, new Line());
        assertEquals(2, line.getSetters().size());
    }
}
