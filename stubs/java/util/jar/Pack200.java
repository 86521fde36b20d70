/*
 * Stand-in for java.util.jar.Pack200, which Java 14 removed from the JDK. IzPack 4.3.5's compiler
 * asks for a packer and reads its properties while it writes the packs, even when no pack is
 * compressed with Pack200; this class holds just those members. The build compiles it with
 * --patch-module java.base and patches it into the compiler's JVM only, never into an installer.
 */
package java.util.jar;

import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Pack200 {

    private Pack200() {
    }

    public static Packer newPacker() {
        final SortedMap<String, String> properties = new TreeMap<String, String>();
        return new Packer() {
            public SortedMap<String, String> properties() {
                return properties;
            }
        };
    }

    /**
     * Unlike the JDK Packer, it cannot pack anything.
     */
    public interface Packer {
        SortedMap<String, String> properties();
    }
}
