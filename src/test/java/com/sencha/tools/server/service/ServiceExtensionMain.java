package com.sencha.tools.server.service;

import com.sencha.command.Sencha;
import com.sencha.util.Locator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Starts the program as its jar does, after putting the service host into the program's base
 * folder as the extension the build packs: a folder under extensions/ with the part's sencha.cfg
 * and a jar naming the command provider in META-INF/services (the classes themselves are on the
 * class path here). Run in a child process by {@link ServiceProcessTest}.
 */
public class ServiceExtensionMain {
    public static void main(String[] args) throws Exception {
        File ext = new File(Locator.getExtensionsDir(), "service");
        ext.mkdirs();
        Files.copy(Paths.get("003_sencha/src/main/extension/sencha.cfg"), ext.toPath().resolve("sencha.cfg"),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        String services = "META-INF/services/com.sencha.cli.CommandProvider";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(ext, "service.jar")))) {
            jar.putNextEntry(new JarEntry(services));
            jar.write(Files.readAllBytes(Paths.get("003_sencha/src/main/resources", services)));
            jar.closeEntry();
        }

        Sencha.main(args);
    }
}
