package com.sencha.tools.pkg;

import com.sencha.ant.MakePkgTask;
import com.sencha.util.FileUtil;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.rules.TemporaryFolder;

/**
 * Package files for tests, made as a package build makes them: with MakePkgTask.
 */
public final class PkgFixture {

    /**
     * Builds a package file with MakePkgTask (unsigned) from a package folder: package.json,
     * src/Foo.js, NAME.plugin.xml (target sencha-NAME, so that the package, installed, is an
     * extension with the command NAME) and, as a locker, resources/secret.txt.
     */
    public static File makePkg(TemporaryFolder tmp, String name, String creator, boolean locker) throws Exception {
        File dir = tmp.newFolder(name + "-" + creator + "-src");
        String lockers = locker
                ? ",\"locker\":{\"secret\":{\"key\":\"top-secret\",\"content\":[{\"dir\":\"resources\"}]}}"
                : "";
        FileUtil.writeFile(new File(dir, "package.json"), "{\"name\":\"" + name + "\",\"version\":\"1.0.0\","
                + "\"creator\":\"" + creator + "\",\"type\":\"code\",\"summary\":\"Foo package\"" + lockers + "}");
        FileUtil.writeFile(new File(dir, "src/Foo.js"), "Ext.define('Foo', {});");
        FileUtil.writeFile(new File(dir, name + ".plugin.xml"), "<project name=\"" + name + "\"><target name=\"sencha-"
                + name + "\"><echo>Hello from " + name + "</echo></target></project>");
        FileUtil.writeFile(new File(dir, "resources/secret.txt"), "locked away");

        Project project = new Project();
        project.init();
        project.setBaseDir(dir);
        FileSet files = new FileSet();
        files.setProject(project);
        files.setDir(dir);
        project.addReference("pkg.files", files);

        File pkgFile = new File(tmp.newFolder(name + "-" + creator + "-out"), name + ".pkg");
        MakePkgTask task = new MakePkgTask();
        task.setProject(project);
        task.setDir(dir.getPath());
        task.setFiles("pkg.files");
        task.setPkg(pkgFile.getPath());
        task.setSign("false");
        task.setTemp(tmp.newFolder(name + "-" + creator + "-temp").getPath());
        task.execute();
        return pkgFile;
    }

    /**
     * A repository of its own owned by the given user, holding the named packages of that
     * creator, signed as the repository adds them.
     */
    public static LocalRepository publisher(TemporaryFolder tmp, String owner, String... names) throws Exception {
        LocalRepository repo = new LocalRepository(tmp.newFolder(owner + "-repo"), null);
        repo.init(owner);
        for (String name : names) {
            repo.addPackage(makePkg(tmp, name, owner, false));
        }
        return repo;
    }

    private PkgFixture() {
    }
}
