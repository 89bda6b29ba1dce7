/*
 * Describes an OSGi fragment bundle plugin from its manifest attributes, exposing its bundle name,
 * the name of its host bundle and the JSP files under its path. The JSP list is computed on first
 * request and cached.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.util.FileUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.stream.Collectors;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class FragmentBundlePlugin implements Plugin {

    public FragmentBundlePlugin(
        BinaryProduct binaryProduct, String path, Attributes attributes) {

        _path = path;
        _name = attributes.getValue("Bundle-Name");

        // Only the part before the first semicolon is kept, so a Fragment-Host of
        // com.liferay.login.web;bundle-version="1.0.0" yields com.liferay.login.web.
        _fragmentHost = attributes.getValue("Fragment-Host").split(";")[0];
    }

    @Override
    public String[] getCustomJsps() {
        if (_customJsps == null) {
            try {
                // The empty array is stored before listing, so a failed listing caches an empty
                // result and is not retried on later calls.
                _customJsps = new String[0];

                String[] fileList = FileUtil.getFileList(new TFile(_path));

                _customJsps = Arrays.asList(fileList).stream().filter(
                    f->f.endsWith(".jsp")
                ).collect(Collectors.toList()).toArray(_customJsps);
            }
            catch (IOException e) {
                _log.debug(
                    "Error while getting JSP files of fragment bundle " +
                        getName(),
                    e);
            }
        }

        return _customJsps;
    }

    public String getFragmentHost() {
        return _fragmentHost;
    }

    @Override
    public String getModuleId() {
        return _moduleId;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getPath() {
        return _path;
    }


    private static Logger _log = Logger.getLogger(FragmentBundlePlugin.class);

    private String[] _customJsps;
    private String _fragmentHost;
    private String _moduleId;
    private String _name;
    private String _path;

}
