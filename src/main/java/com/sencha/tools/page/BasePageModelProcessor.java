package com.sencha.tools.page;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;

/**
 * Shared base of the page model loader and builder: holds the build environment and the page
 * model, and finds the sdk, bundle and microloader entries in a list of resources.
 */
public abstract class BasePageModelProcessor {

    private static final Logger _logger = SenchaLogManager.getLogger();

    protected PageModel _model;

    protected BuildEnvironment _environment;

    public BasePageModelProcessor(BuildEnvironment be) {
        _environment = be;
    }

    public PageModel getPageModel() {
        return _model;
    }

    public BuildEnvironment getBuildEnvironment() {
        return _environment;
    }

    /**
     * Returns the first resource marked as the sdk; when none is marked yet, the framework script is
     * detected (see detectSdkEntry) and returned. Null when the list holds no framework script.
     */
    protected PageModel.Resource locateSdkEntry(List<PageModel.Resource> resources) {
        detectSdkEntry(resources);
        return findSdkEntry(resources);
    }

    /**
     * Returns the first resource marked as the bundle, or null.
     */
    protected PageModel.Resource locateBundleEntry(List<PageModel.Resource> resources) {
        for (PageModel.Resource res : resources) {
            if (res.isBundle()) {
                return res;
            }
        }
        return null;
    }

    /**
     * Returns the first resource marked as the microloader, or null.
     */
    protected PageModel.Resource locateMicroloadEntry(List<PageModel.Resource> resources) {
        for (PageModel.Resource res : resources) {
            if (res.isMicroloader()) {
                return res;
            }
        }
        return null;
    }

    /**
     * Marks the framework script among the resources as the sdk (isSdk(true)): the first local
     * javascript resource that lies in the framework folder (framework.dir). Nothing changes when an
     * sdk entry is already marked or no framework folder is configured.
     */
    protected void detectSdkEntry(List<PageModel.Resource> resources) {
        if (findSdkEntry(resources) != null) {
            return;
        }

        String frameworkDir = (_environment == null) ? null : _environment.getConfigProperty("framework.dir");
        if (StringUtil.isNullOrEmpty(frameworkDir)) {
            return;
        }
        frameworkDir = PathUtil.getCanonicalPath(frameworkDir) + File.separator;

        for (PageModel.Resource res : resources) {
            if (StringUtil.isNullOrEmpty(res.path) || !res.isJavascript()) {
                continue;
            }
            String fullPath = res.getCanonicalPath();
            if (!StringUtil.isNullOrEmpty(fullPath) && !PathUtil.isRemote(fullPath)
                    && PathUtil.getCanonicalPath(fullPath).startsWith(frameworkDir)) {
                _logger.debug("detected sdk resource {}", res.path);
                res.isSdk(true);
                return;
            }
        }
    }

    private static PageModel.Resource findSdkEntry(List<PageModel.Resource> resources) {
        for (PageModel.Resource res : resources) {
            if (res.isSdk()) {
                return res;
            }
        }
        return null;
    }
}
