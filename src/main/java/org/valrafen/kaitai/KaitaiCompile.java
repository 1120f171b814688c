package org.valrafen.kaitai;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.FileSystemOperations;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.IgnoreEmptyDirectories;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.SkipWhenEmpty;
import org.gradle.api.tasks.TaskAction;

/**
 * Gradle task that compiles Kaitai Struct .ksy files.
 *
 * <p>The task is input/output-tracked for up-to-date checks and build
 * caching. When {@code target} is {@code "java"}, the plugin adds the output
 * directory to the Java/Android sources so that generated classes are compiled
 * alongside other project sources.
 */
@CacheableTask
public abstract class KaitaiCompile extends DefaultTask {

    /**
     * Input .ksy files.
     */
    @InputFiles
    @SkipWhenEmpty
    @IgnoreEmptyDirectories
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getSourceFiles();

    /**
     * Additional import paths for resolving imported .ksy files.
     */
    @InputFiles
    @IgnoreEmptyDirectories
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getImportPaths();

    /**
     * Target language.
     */
    @Input
    public abstract Property<String> getTarget();

    /**
     * Java package passed to the compiler.
     */
    @Input
    public abstract Property<String> getJavaPackage();

    /**
     * Whether to generate opaque types.
     */
    @Input
    public abstract Property<Boolean> getOpaqueTypes();

    /**
     * Whether to generate read-write parsers.
     */
    @Input
    public abstract Property<Boolean> getReadWrite();

    /**
     * Output directory for generated source files.
     */
    @OutputDirectory
    public abstract DirectoryProperty getOutputDir();

    /**
     * Injected Gradle file-system operations service.
     */
    @Inject
    protected abstract FileSystemOperations getFileSystemOperations();

    /**
     * Runs a full, non-incremental compile: the output directory is wiped and every .ksy file is
     * passed to a single compiler call.
     */
    @TaskAction
    public void compile() {
        // The whole directory is deleted below, so it must belong to this task alone; any other
        // files placed there are lost on each run.
        File outDir = getOutputDir().get().getAsFile();

        // Delete previous output so stale classes are removed
        getFileSystemOperations().delete(spec -> spec.delete(outDir));
        //noinspection ResultOfMethodCallIgnored
        outDir.mkdirs();

        // Collect source files sorted by path
        List<File> sources = new ArrayList<>(getSourceFiles().getFiles());
        // File-set iteration order is not relied on; sorting by path gives the compiler the same
        // input order on every run.
        sources.sort(Comparator.comparing(File::getPath));

        // Order is kept as collected, so the source directory the plugin adds first is searched
        // before the extra import paths.
        List<String> importPathStrings = new ArrayList<>();
        for (File f : getImportPaths().getFiles()) {
            importPathStrings.add(f.getPath());
        }

        KaitaiResult result = KaitaiRunner.compile(
                sources,
                outDir,
                getTarget().get(),
                importPathStrings,
                getJavaPackage().get(),
                getOpaqueTypes().get(),
                getReadWrite().get()
        );

        // Warnings are logged before the error check so they still show when the compile fails.
        for (String warning : result.getWarnings()) {
            getLogger().warn(warning);
        }

        // Any error fails the task, with all messages joined one per line.
        if (result.hasErrors()) {
            throw new GradleException("Kaitai compilation failed:\n"
                    + String.join("\n", result.getErrors()));
        }
    }
}
