// Stand-in for Oracle JPublisher (oracle.jpub), which no package registry serves: only the members the code calls.
package oracle.jpub;

/** Generates nothing: JPublisher itself is not present. */
public class Main {

    public static void main(String[] args) {
        throw new UnsupportedOperationException("Oracle JPublisher is not present: no classes were generated");
    }
}
