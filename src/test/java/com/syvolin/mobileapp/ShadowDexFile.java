package com.syvolin.mobileapp;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The host's part of a phone that Robolectric lacks: Sugar finds its tables by listing the classes
 * of the app's dex file, and the host has no dex. This lists the app's compiled classes
 * instead.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        URL buildConfig = BuildConfig.class.getClassLoader().getResource("com/syvolin/mobileapp/BuildConfig.class");
        File packageDir = new File(buildConfig.toURI()).getParentFile();
        List<String> names = new ArrayList<>();
        collect(packageDir, packageDir.getParentFile().getParentFile().getParentFile(), names);
        return Collections.enumeration(names);
    }

    private static void collect(File dir, File classRoot, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, classRoot, names);
            } else if (file.getName().endsWith(".class")) {
                String path = classRoot.toURI().relativize(file.toURI()).getPath();
                names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
