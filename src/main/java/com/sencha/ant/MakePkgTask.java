package com.sencha.ant;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.Cryptor;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.model.Content;
import com.sencha.tools.pkg.model.Locker;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.types.resources.Difference;
import org.apache.tools.ant.types.resources.FileProvider;
import org.apache.tools.ant.types.resources.Resources;
import org.apache.tools.ant.types.resources.Union;
import org.slf4j.Logger;

/**
 * Builds a package zip holding package.json, an encrypted file per locker, and the listed filesets
 * minus anything a locker holds.
 */
public class MakePkgTask extends BaseAntTask
{

    private static final Logger _logger = SenchaLogManager.getLogger();

    private File _dir;
    private String _files; // comma separated fileset reference ids
    private File _pkg;
    private Boolean _sign;
    private File _tempDir;

    /**
     * Sets the directory containing the package files
     */
    public void setDir(String file)
    {
        _dir = getProject().resolveFile(file);
    }

    /**
     * Sets the files to be included in the package.
     * @param files comma separated list of fileset reference ids
     */
    public void setFiles(String files)
    {
        _files = files;
    }

    /**
     * Sets the path for the zip file
     */
    public void setPkg(String dir)
    {
        _pkg = getProject().resolveFile(dir);
    }

    /**
     * Indicates whether the package should be signed.
     * @param s a true value for signed, a false value for unsigned and any
     * other value for unspecified, which will sign the package only if the
     * local repo owner is the package creator.
     */
    public void setSign(String s)
    {
        if (StringUtil.isTrue(s))
            _sign = true;
        else if (StringUtil.isFalse(s))
            _sign = false;
        else
            _sign = null;
    }

    /**
     * Sets the directory into which all temporary files should be built
     * just before they are zipped up into the package file.
     */
    public void setTemp(String dir)
    {
        _tempDir = getProject().resolveFile(dir);
    }

    @Override
    public void doExecute()
    {
        Project proj = getProject();

        Model.Package pkg = Model.Package.load(new File(_dir, "package.json"));
        Map<String, Locker> lockers = pkg.getLocker();

        ZipFileSet zfs;
        // Collects what must not appear as plain files in the package: the temp dir, the source
        // package.json and every locker's contents.
        Union noPkg = (Union)proj.createDataType("union");

        File cryptDir = null;

        LocalRepository repo = null;
        Certificate cert = null;

        boolean sign = false;
        // When signing is unspecified, the package is signed only if the local repo is not
        // anonymous and its certificate name equals the package creator.
        if (_sign == null)
        {
            repo = getSencha().getRepo();
            cert = repo.getSigningCertificate();
            if (repo.isAnonymous())
                _logger.info("Package will not be signed: local repo is anonymous",
                        pkg.getCreator(), cert.getName());
            else if (!cert.getName().equals(pkg.getCreator()))
                _logger.info("Package will not be signed: creator \"{}\" is not local repo owner \"{}\"",
                        pkg.getCreator(), cert.getName());
            else
                sign = true;
        }
        else
        {
            sign = _sign;
        }

        if (sign)
        {
            // The repo is fetched here only if the unspecified-sign branch did not already fetch
            // it.
            if (repo == null)
                repo = getSencha().getRepo();
            // An explicit sign request fails on an anonymous repo instead of silently producing an
            // unsigned package.
            if (repo.isAnonymous())
                throw new ExState("Cannot sign package: local repo is anonymous");

            cert = repo.getSigningCertificate();
            // Sealing happens before package.json is saved into the temp dir, so the zipped
            // package.json holds the sealed model.
            pkg = pkg.seal(_pkg, cert, repo.getCertificateStore());
        }

        // create the temp directory (just in case)
        _tempDir.mkdirs();

        zfs = (ZipFileSet)proj.createDataType("zipfileset");
        zfs.setDir(_tempDir);
        zfs.setIncludes("**/*");
        noPkg.add(zfs);

        zfs = (ZipFileSet)proj.createDataType("zipfileset");
        zfs.setDir(_dir);
        zfs.setIncludes("package.json");
        noPkg.add(zfs);
        
        // create lockers
        if (lockers != null)
        {
            cryptDir = new File(_tempDir, "crypt");
            cryptDir.mkdirs();

            for (String name : lockers.keySet())
            {
                Locker locker = lockers.get(name);
                // A locker without content is skipped with a warning and gets no crypt file.
                if (locker.content == null || locker.content.length == 0)
                {
                    _logger.warn("Locker {} has no 'content'", name);
                    continue;
                }

                log("Creating locker: " + name);

                Zip zip = (Zip)proj.createTask("zip");

                for (Content content : locker.content)
                {
                    zfs = (ZipFileSet)proj.createDataType("zipfileset");
                    zfs.setDir(proj.resolveFile(content.dir));

                    // Entries go under the rebase path if one is given, otherwise under the
                    // content dir path. With dir "resources" and no rebase, entries land under
                    // "resources/".
                    if (content.rebase != null)
                        zfs.setPrefix(content.rebase);
                    else
                        zfs.setPrefix(content.dir);

                    if (content.files == null || content.files.length == 0)
                    {
                        zfs.createInclude().setName("**/*");
                    }
                    else
                    {
                        for (String pattern : content.files)
                        {
                            if (pattern.startsWith("!"))
                                zfs.createExclude().setName(pattern.substring(1));
                            else
                                zfs.createInclude().setName(pattern);
                        }
                    }

                    zip.addFileset(zfs);
                    // Locker contents are also added to noPkg so they stay out of the plain file
                    // section.
                    noPkg.add(zfs);
                }

                File zipFile = new File(_tempDir, name + ".locker");
                zip.setDestFile(zipFile);
                zip.execute();

                byte[] bytes = FileUtil.readFileData(zipFile);
                // The locker zip is encrypted with the locker's key. The result goes to
                // crypt/<name> and ends up in the package under .locker/<name>.
                byte[] crypted = Cryptor.create(locker.key).encrypt(bytes);

                FileUtil.writeFileData(new File(cryptDir, name), crypted);
            }
        }

        // create package.json
        pkg.save(new File(_tempDir, "package.json"));

        // create package file
        _pkg.delete();

        Zip pkgZip = (Zip)proj.createTask("zip");
        pkgZip.setDestFile(_pkg);

        // include package.json
        zfs = (ZipFileSet)proj.createDataType("zipfileset");
        zfs.setDir(_tempDir);
        zfs.setIncludes("package.json");
        pkgZip.addZipfileset(zfs);

        // include crypt dir
        if (cryptDir != null)
        {
            zfs = (ZipFileSet)proj.createDataType("zipfileset");
            zfs.setDir(cryptDir);
            zfs.setIncludes("*");
            zfs.setPrefix(".locker");
            pkgZip.add(zfs);
        }

        // include files specified, excluding lockers
        String[] files = _files.split(",");
        Union unlocked = (Union)proj.createDataType("union");

        for (String fileSetId : files)
        {
            FileSet all = (FileSet)proj.getReference(fileSetId);
            unlocked.add(all);
        }

        // A Difference keeps the resources that are in exactly one of its collections, so with the
        // part of unlocked that is also in noPkg this yields unlocked minus noPkg.
        Difference diff = (Difference)proj.createDataType("difference");
        diff.add(unlocked);
        diff.add(byFile(proj, unlocked, noPkg));

        pkgZip.add(diff);

        pkgZip.execute();
        
        // sign the package if necessary
        if (sign)
        {
            log("Signing package " + _pkg);
            pkg.signWith(_pkg, cert);
        }
        else if (lockers == null)
        {
            log("Package is not signed");
        }
        else
        {
            log("Package is not signed - locker keys are NOT encrypted");
        }
    }

    /**
     * The resources of from whose files are among those of by. Ant tells file resources apart by
     * file and name, and the files of noPkg are named relative to other folders (a locker's, the
     * temp dir), so they are matched by file here.
     */
    private static Resources byFile(Project proj, ResourceCollection from, ResourceCollection by)
    {
        Set<File> files = new HashSet<File>();
        for (Resource res : by)
        {
            FileProvider provider = res.as(FileProvider.class);
            if (provider != null)
                files.add(provider.getFile().getAbsoluteFile());
        }

        Resources found = new Resources(proj);
        for (Resource res : from)
        {
            FileProvider provider = res.as(FileProvider.class);
            if (provider != null && files.contains(provider.getFile().getAbsoluteFile()))
                found.add(res);
        }
        return found;
    }
}
