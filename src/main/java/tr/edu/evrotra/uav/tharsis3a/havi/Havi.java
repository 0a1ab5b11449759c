package tr.edu.evrotra.uav.tharsis3a.havi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Extracts the bundled native library for the JVM's OS and architecture and loads it before any
 * native method can run. Windows and Linux (the build made on the machine for its own
 * architecture) are handled; any other OS ends the process with status 1.
 */
public class Havi {
    static{
        InputStream is = null;
        if(System.getProperty("os.name").startsWith("Windows")) {
            String arch = System.getProperty("os.arch");
            System.out.println(arch);
            // Only "amd64" picks the 64-bit build; every other architecture value gets the x86
            // build.
            if(arch.equals("amd64")){
                is = Havi.class.getResourceAsStream("/native/windows/x64/libhavi.dll");
            }else{
                is = Havi.class.getResourceAsStream("/native/windows/x86/libhavi.dll");
            }
        }else if(System.getProperty("os.name").startsWith("Linux")) {
            is = Havi.class.getResourceAsStream("/native/linux/libhavi.so");
        }else{
            System.out.println("HAVI: Not supported platform");
            System.exit(1);
        }
        // A relative path, so the file goes to the current working directory and overwrites any
        // earlier copy.
        final File target = new File("libhavi.dll");
        try (InputStream in = is) {
            Files.copy(in,target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            System.out.println("Could not extract libhavi.dll.");
            System.exit(24);
        }
        // System.load needs an absolute path.
        System.load(target.getAbsolutePath());

    }
    public static native void setPort(String portName, int baudRate) throws IOException;
    public static native void freePort();

    public static native void setCallback(IHaviCallbacks callbacks);
    public static native void command(String cmd);

    public static native void init();
    public static native void work();
}
