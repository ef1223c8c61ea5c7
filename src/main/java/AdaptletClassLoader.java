import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads an adaptlet from its class file, each time in a new loader, so that a class file
 * replaced on disk is taken at the next start.
 */
public class AdaptletClassLoader extends ClassLoader {

	private AdaptletClassLoader() {
		super(AdaptletClassLoader.class.getClassLoader());
	}

	public static Class loadClass(File basePath, String name) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(basePath, name.concat(".class")).toPath());
		return new AdaptletClassLoader().defineClass(null, bytes, 0, bytes.length);
	}
}
