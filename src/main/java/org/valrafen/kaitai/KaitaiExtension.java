package org.valrafen.kaitai;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;

/**
 * The {@code kaitai} extension exposed by the {@link KaitaiPlugin} in
 * Gradle build scripts:
 *
 * <pre>
 * kaitai {
 *     sourceDir = layout.projectDirectory.dir("src/main/ksy")
 *     target    = "java"
 *     javaPackage = "com.example.parser"
 * }
 * </pre>
 */
public abstract class KaitaiExtension {

    /**
     * The root directory to scan for {@code .ksy} files.
     * Defaults to {@code src/main/ksy} in the project.
     */
    public abstract DirectoryProperty getSourceDir();

    /**
     * The directory where compiled source files are placed.
     * Defaults to {@code build/generated/kaitai}.
     */
    public abstract DirectoryProperty getOutputDir();

    /**
     * Target language. Defaults to {@code "java"}.
     */
    public abstract Property<String> getTarget();

    /**
     * Java package passed to the compiler. Defaults to empty.
     */
    public abstract Property<String> getJavaPackage();

    /**
     * Additional directories to search when resolving {@code imports} in
     * .ksy files.
     */
    public abstract ConfigurableFileCollection getImportPaths();

    /**
     * Whether to generate opaque types. Defaults to {@code false}.
     */
    public abstract Property<Boolean> getOpaqueTypes();

    /**
     * Whether to generate read-write parsers. Defaults to {@code false}.
     */
    public abstract Property<Boolean> getReadWrite();
}
