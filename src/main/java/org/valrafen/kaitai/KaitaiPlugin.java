package org.valrafen.kaitai;

import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;
import com.android.build.api.variant.VariantSelector;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;

/**
 * Gradle plugin that compiles Kaitai Struct ({@code .ksy}) files into source
 * code via the {@link KaitaiCompile} task.
 *
 * <p>Apply the plugin and configure the {@code kaitai} extension:
 * <pre>
 * kaitai {
 *     sourceDir = layout.projectDirectory.dir("src/main/ksy")
 *     target    = "java"
 *     javaPackage = "com.example.parser"
 * }
 * </pre>
 *
 * <p>For Java projects, generated sources are automatically added to the
 * {@code main} source set via {@link SourceSetContainer}. For Android
 * projects, they are added to each variant's Java sources via the
 * {@link Variant} API.
 */
public class KaitaiPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // The extension is created before the task is registered because the task's conventions
        // below read its properties.
        KaitaiExtension ext = project.getExtensions()
                .create("kaitai", KaitaiExtension.class);

        // ---- Defaults ------------------------------------------------------

        ext.getSourceDir().convention(
                project.getLayout().getProjectDirectory().dir("src/main/ksy")
        );

        // Under the build directory so a clean removes it; the compile task also wipes this
        // directory on every run.
        ext.getOutputDir().convention(
                project.getLayout().getBuildDirectory().dir("generated/kaitai")
        );

        ext.getTarget().convention("java");

        ext.getJavaPackage().convention("");

        ext.getOpaqueTypes().convention(false);

        ext.getReadWrite().convention(false);

        // ---- Task registration ----------------------------------------------

        TaskProvider<KaitaiCompile> task = project.getTasks().register(
                "compileKaitai",
                KaitaiCompile.class,
                t -> {
                    t.setGroup("build");
                    t.setDescription("Compiles Kaitai Struct (.ksy) files into source code");

                    // .ksy inputs
                    t.getSourceFiles().from(
                            ext.getSourceDir().map(dir ->
                                    dir.getAsFileTree().matching(pf ->
                                            pf.include("**/*.ksy")))
                    );

                    // import paths
                    t.getImportPaths().from(
                            ext.getSourceDir(),
                            ext.getImportPaths()
                    );

                    // parameters
                    t.getTarget().convention(ext.getTarget());
                    // Conventions rather than set values, so a value set directly on the task
                    // takes precedence over the extension.
                    t.getJavaPackage().convention(ext.getJavaPackage());
                    t.getOpaqueTypes().convention(ext.getOpaqueTypes());
                    t.getReadWrite().convention(ext.getReadWrite());

                    // output
                    t.getOutputDir().convention(ext.getOutputDir());
                }
        );

        // ---- Java plugin integration -----------------------------------------

        project.getPlugins().withType(JavaPlugin.class, javaPlugin -> {
            SourceSetContainer sourceSets = project.getExtensions()
                    .getByType(SourceSetContainer.class);
            // For target java the source directory is a provider derived from the task, which makes
            // Java compilation depend on compileKaitai; for other targets it is an empty list with
            // no task behind it and adds nothing.
            sourceSets.named("main", ss ->
                    ss.getJava().srcDir(
                            task.flatMap(t -> "java".equals(t.getTarget().get())
                                    ? task.map(k -> java.util.List.of(k.getOutputDir().get().getAsFile()))
                                    : project.provider(() -> java.util.List.<java.io.File>of()))
                    )
            );
        });

        // ---- Android plugin integration --------------------------------------

        project.getPluginManager().withPlugin("com.android.base", (p) -> {
            AndroidComponentsExtension<?, ?, ?> androidComponents = project.getExtensions()
                    .getByType(AndroidComponentsExtension.class);
            VariantSelector selector = androidComponents.selector().all();
            // Called once per variant during configuration; the extension's target must be final
            // by then.
            androidComponents.onVariants(selector, variant -> {
                // Reads the extension, not the task's own target property.
                String target = ext.getTarget().get();
                // addGeneratedSourceDirectory wires the task's output into the variant and makes
                // its compilation depend on the task.
                if ("java".equals(target)) {
                    variant.getSources().getJava().addGeneratedSourceDirectory(
                            task,
                            t -> t.getOutputDir());
                }
            });
        });
    }
}
