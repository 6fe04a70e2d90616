package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileCopier {
    /**
     * Copies source to target, making target's folders. An existing target is replaced only with
     * overwrite, else FileAlreadyExistsException is thrown.
     */
    public static File copy(File source, File target, boolean overwrite) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        if (overwrite) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(source.toPath(), target.toPath());
        }
        return target;
    }
}
