// Host side of the stand-in game (not a stand-in of any real class): the JVM system class loader that
// defines class-path classes itself, child-first, after passing their bytes through the real Mixin
// transformer, so that the mod's mixins (damageoverhaul.mixins.json) apply to the stand-in targets.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinClassLoader extends ClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "standin.loader.",
            "org.spongepowered.", "org.objectweb.asm.", "org.junit.", "org.opentest4j.",
            "org.apiguardian.", "org.apache.maven."
    };
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";
    static final String CONFIG = "damageoverhaul.mixins.json";

    private static volatile MixinClassLoader instance;

    private final Map<URL, ProtectionDomain> domains = new HashMap<>();
    private volatile IMixinTransformer transformer;
    private boolean booting;

    public MixinClassLoader(ClassLoader parent) {
        super("standin-mixin", parent);
        instance = this;
    }

    public static MixinClassLoader get() {
        return instance;
    }

    static boolean parentFirst(String name) {
        if (name.startsWith(SYNTHETIC)) return false;
        for (String p : PARENT_FIRST) {
            if (name.startsWith(p)) return true;
        }
        return false;
    }

    /**
     * Unlike the default ClassLoader, which asks the parent first, this defines every name outside
     * PARENT_FIRST itself from the parent's class-path bytes; JDK runtime classes (jrt URLs) and
     * the listed prefixes still go to the parent, and names under SYNTHETIC are defined here even
     * without bytes.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = getParent().getResource(path);
                if (url != null && "jrt".equals(url.getProtocol())) return super.loadClass(name, resolve);
                byte[] bytes = url == null ? null : read(url);
                if (bytes == null && !name.startsWith(SYNTHETIC)) throw new ClassNotFoundException(name);
                bytes = transform(name, bytes);
                if (bytes == null) throw new ClassNotFoundException(name);
                definePackageFor(name);
                c = defineClass(name, bytes, 0, bytes.length, domainFor(url, path));
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private byte[] transform(String name, byte[] bytes) {
        IMixinTransformer t = transformer();
        return t == null ? bytes : t.transformClassBytes(name, name, bytes);
    }

    /** Boots Mixin once, on the first class this loader defines. */
    private synchronized IMixinTransformer transformer() {
        if (transformer == null && !booting) {
            booting = true;
            transformer = StandinMixinService.boot(CONFIG);
        }
        return transformer;
    }

    private void definePackageFor(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return;
        String pkg = name.substring(0, dot);
        if (getDefinedPackage(pkg) == null) {
            try {
                definePackage(pkg, null, null, null, null, null, null, null);
            } catch (IllegalArgumentException alreadyDefined) {
                // defined concurrently
            }
        }
    }

    private ProtectionDomain domainFor(URL url, String path) {
        if (url == null) return null;
        URL root;
        try {
            if ("jar".equals(url.getProtocol())) {
                root = ((JarURLConnection) url.openConnection()).getJarFileURL();
            } else {
                String s = url.toString();
                root = new URL(s.substring(0, s.length() - path.length()));
            }
        } catch (IOException e) {
            return null;
        }
        synchronized (domains) {
            return domains.computeIfAbsent(root,
                    r -> new ProtectionDomain(new CodeSource(r, (Certificate[]) null), null, this, null));
        }
    }

    static byte[] read(URL url) {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
