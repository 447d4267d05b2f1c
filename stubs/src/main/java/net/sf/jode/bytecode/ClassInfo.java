/*
 * Stand-in for the ClassInfo class of the JODE decompiler (net.sf.jode, not served by any registry).
 * Holds the class name; reading the class file body is the decompiler engine's work, which is not
 * present here, so read() checks the class-file magic number and then fails with a ClassFormatException.
 */
package net.sf.jode.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class ClassInfo {
    private final String name;

    public ClassInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void read(DataInputStream input, int howMuch) throws IOException {
        if (input.readInt() != 0xCAFEBABE) {
            throw new ClassFormatException("Wrong magic number in " + name);
        }
        throw new ClassFormatException("The JODE decompiler is not present; cannot read " + name);
    }

    public String toString() {
        return name;
    }
}
