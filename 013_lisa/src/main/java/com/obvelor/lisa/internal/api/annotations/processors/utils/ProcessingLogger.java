/*
 * Wraps a Messager so annotation-processor code can report errors, warnings and notes tied to an
 * element, an annotation mirror or an annotation value. Each error, warn and info overload fills
 * the missing parts with null and ends in message. message appends the stack traces of any
 * throwables to the text, then either posts it at once or queues it while no Messager is set.
 * setMessager stores the Messager and then posts the queued messages oldest first. A read-write
 * lock guards the messager field: posting and queueing hold the read lock, and replacing the
 * Messager holds the write lock.
 */
package com.obvelor.lisa.internal.api.annotations.processors.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.internal.api.annotations.processors.LisaAnnotationProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.processing.Messager;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.tools.Diagnostic;

/**
 * Class to make handling of logging from an Annotation Processor easier.
 */
@NonNls
public class ProcessingLogger {

    private Messager messager;
    private ReadWriteLock messagerLock = new ReentrantReadWriteLock();
    /**
     * This holds messages made while messager is null; push adds at the head, so the newest
     * message comes first.
     */
    private Deque<Message> queuedMessages = new ArrayDeque<Message>();

    public ProcessingLogger() {
    }

    public ProcessingLogger(Messager messager) {
        // This takes the write lock like setMessager, but there is nothing queued to post yet.
        messagerLock.writeLock().lock();
        try {
            this.messager = messager;
        } finally {
            messagerLock.writeLock().unlock();
        }
    }

    public void error(CharSequence message, Throwable... throwables) {
        // The cast is needed: a bare null would match both the Element and the Tuple overload, and
        // the call would not compile.
        error(message, (Element) null, throwables);
    }

    public void error(CharSequence message, Element element, Throwable... throwables) {
        error(message, element, null, throwables);
    }

    public void error(CharSequence message, LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> elementAnnotationPair, Throwable... throwables) {
        // getOne is used as the element and getTwo as the annotation mirror.
        error(message, elementAnnotationPair.getOne(), elementAnnotationPair.getTwo(), throwables);
    }

    public void error(CharSequence message, Element element, AnnotationMirror mirror, Throwable... throwables) {
        error(message, element, mirror, null, throwables);
    }

    public void error(CharSequence message, LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> elementAnnotationPair, AnnotationValue value, Throwable... throwables) {
        error(message, elementAnnotationPair.getOne(), elementAnnotationPair.getTwo(), value, throwables);
    }

    public void error(CharSequence message, Element element, AnnotationMirror mirror, AnnotationValue value, Throwable... throwables) {
        message(Diagnostic.Kind.ERROR, message, element, mirror, value, throwables);
    }

    public void warn(CharSequence message, Throwable... throwables) {
        warn(message, (Element) null, throwables);
    }

    public void warn(CharSequence message, Element element, Throwable... throwables) {
        warn(message, element, null, throwables);
    }

    public void warn(CharSequence message, LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> elementAnnotationPair, Throwable... throwables) {
        warn(message, elementAnnotationPair.getOne(), elementAnnotationPair.getTwo(), throwables);
    }

    public void warn(CharSequence message, Element element, AnnotationMirror mirror, Throwable... throwables) {
        warn(message, element, mirror, null, throwables);
    }

    public void warn(CharSequence message, LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> elementAnnotationPair, AnnotationValue value, Throwable... throwables) {
        warn(message, elementAnnotationPair.getOne(), elementAnnotationPair.getTwo(), value, throwables);
    }

    public void warn(CharSequence message, Element element, AnnotationMirror mirror, AnnotationValue value, Throwable... throwables) {
        message(Diagnostic.Kind.WARNING, message, element, mirror, value, throwables);
    }

    public void info(CharSequence message, Throwable... throwables) {
        info(message, (Element) null, throwables);
    }

    public void info(CharSequence message, Element element, Throwable... throwables) {
        info(message, element, null, throwables);
    }

    public void info(CharSequence message, LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> elementAnnotationPair, Throwable... throwables) {
        info(message, elementAnnotationPair.getOne(), elementAnnotationPair.getTwo(), throwables);
    }

    public void info(CharSequence message, Element element, AnnotationMirror mirror, Throwable... throwables) {
        info(message, element, mirror, null, throwables);
    }

    public void info(CharSequence message, LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> elementAnnotationPair, AnnotationValue value, Throwable... throwables) {
        info(message, elementAnnotationPair.getOne(), elementAnnotationPair.getTwo(), value, throwables);
    }

    public void info(CharSequence message, Element element, AnnotationMirror mirror, AnnotationValue value, Throwable... throwables) {
        message(Diagnostic.Kind.NOTE, message, element, mirror, value, throwables);
    }

    protected void message(Diagnostic.Kind kind, CharSequence message, Element element, AnnotationMirror mirror, AnnotationValue value, Throwable... throwables) {
        // A null kind or message fails fast; element, mirror, value and throwables may all be
        // null.
        if (kind == null || message == null) {
            throw new IllegalArgumentException("kind and message must not be null.");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        if (throwables != null && throwables.length > 0) {
            for (Throwable throwable : throwables) {
                // Each stack trace is rendered into memory and appended right after the text
                // before it, with no separator added.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos);
                throwable.printStackTrace(pw);
                // PrintWriter buffers its output, so without this flush the byte stream could
                // still be empty when it is read.
                pw.flush();
                sb.append(baos.toString());
            }
        }
        Message msg = new Message(kind, sb.toString(), element, mirror, value);
        messagerLock.readLock().lock();
        try {
            // With no Messager yet, the message is kept for setMessager to post later.
            if (messager == null) {
                queuedMessages.push(msg);
            } else {
                msg.postMessage(messager);
            }
        } finally {
            messagerLock.readLock().unlock();
        }
    }

    public Messager getMessager() {
        messagerLock.readLock().lock();
        try {
            return messager;
        } finally {
            messagerLock.readLock().unlock();
        }
    }

    public void setMessager(Messager messager) {
        messagerLock.writeLock().lock();
        try {
            this.messager = messager;
            // This runs while the write lock is held; processMessages then takes the read lock
            // too, which a ReentrantReadWriteLock lets the writing thread do.
            processMessages();
        } finally {
            messagerLock.writeLock().unlock();
        }
    }

    private void processMessages() {
        messagerLock.readLock().lock();
        try {
            if (queuedMessages.size() > 0) {
                // The loop walks from tail to head, which is oldest first: after pushing A then B
                // the deque holds [B, A], and this loop posts A, then B.
                Iterator<Message> messageIterator = queuedMessages.descendingIterator();
                while (messageIterator.hasNext()) {
                    Message msg = messageIterator.next();
                    msg.postMessage(messager);
                }
            }
        } finally {
            messagerLock.readLock().unlock();
        }
    }

    /**
     * Holds one report until it can be posted; postMessage picks the printMessage overload that
     * takes as many location parts as are present.
     */
    private static class Message {

        private Diagnostic.Kind kind;
        private CharSequence message;
        private Element element;
        private AnnotationMirror annotationMirror;
        private AnnotationValue annotationValue;

        private enum Variant {

            MESSAGE, ELEMENT, ANNOTATION, VALUE
        }

        /**
         * This stays null until computeVariant first runs.
         */
        private Variant msgVariant = null;

        private Message(Diagnostic.Kind kind, CharSequence message, Element element, AnnotationMirror annotationMirror, AnnotationValue annotationValue) {
            this.kind = kind;
            this.message = message;
            this.element = element;
            this.annotationMirror = annotationMirror;
            this.annotationValue = annotationValue;
        }

        void postMessage(Messager messager) {
            computeVariant();
            switch (msgVariant) {
                case MESSAGE:
                    messager.printMessage(kind, message);
                    break;
                case ELEMENT:
                    messager.printMessage(kind, message, element);
                    break;
                case ANNOTATION:
                    messager.printMessage(kind, message, element, annotationMirror);
                    break;
                case VALUE:
                    messager.printMessage(kind, message, element, annotationMirror, annotationValue);
                    break;
            }

        }

        /**
         * The first null part, checked in the order element, mirror, value, decides the variant,
         * and any later parts are dropped. For example, an element and a value with no mirror
         * gives ELEMENT, so the value is not passed on. The result is cached, so it is worked out
         * only once per message.
         */
        private void computeVariant() {
            if (msgVariant != null) {
                return;
            }
            if (element == null) {
                msgVariant = Variant.MESSAGE;
            } else if (annotationMirror == null) {
                msgVariant = Variant.ELEMENT;
            } else if (annotationValue == null) {
                msgVariant = Variant.ANNOTATION;
            } else {
                msgVariant = Variant.VALUE;
            }
        }
    }
}
