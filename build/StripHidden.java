/*
 * Rewrites two class files taken from the jar named by the first argument, dropping one method
 * from each, and saves them under the directory named by the second argument at their paths inside
 * the jar. Each class passes once through an ASM reader, a filtering visitor and a writer, and the
 * writer's bytes are saved as is.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;

/**
 * Compile-time only: copies android.content.Context and ContextWrapper out of android-all without the
 * hidden int getUserId(), which clashes with AppContext's own long getUserId(). javac reads the copies
 * first (-Xbootclasspath/p); the run time keeps the real android-all.
 *   java -cp asm.jar StripHidden.java <android-all.jar> <output dir>
 */
public class StripHidden {
    public static void main(String[] args) throws IOException {
        try (ZipFile jar = new ZipFile(args[0])) {
            for (String name : new String[] {"android/content/Context.class", "android/content/ContextWrapper.class"}) {
                ClassReader reader = new ClassReader(jar.getInputStream(jar.getEntry(name)));
                // Flag 0 keeps the stack sizes and frames as read, which stay valid because no
                // remaining method's code changes.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] ex) {
                        return method.equals("getUserId") && desc.equals("()I") ? null : super.visitMethod(access, method, desc, sig, ex);
                    }
                }, 0);
                Path out = Paths.get(args[1], name);
                // The output directory may not have android/content yet, and an existing directory
                // is not an error here.
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
