/*
 * Tests the Kaitai Gradle plugin by writing build.gradle and .ksy files into a fresh temporary
 * folder, setting the project up through Runner.setUp, then calling the compileKaitai task's
 * compile action directly and checking the files under build/generated/kaitai. Each test builds
 * its project through setUp, which relies on createFolder having already set dir. javaWiring
 * returns a pair: whether the output folder joined the main Java sources and whether compileJava
 * depends on the task, so both are checked at once.
 */
package org.valrafen.kaitai

import java.io.File
import java.nio.file.Files

import org.gradle.api.{GradleException, Project}
import org.gradle.api.tasks.SourceSetContainer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import org.junit.jupiter.api.io.TempDir
import org.valrafen.kaitai.example.Runner

class KaitaiPluginTest {

  private var dir: File = _

  /**
   * dir is reassigned before each test, so setUp and out resolve against that test's own folder.
   */
  @BeforeEach def createFolder(@TempDir folder: File): Unit = dir = folder

  private val plugins = "apply plugin: 'java'\napply plugin: 'org.valrafen.kaitai'\n"

  /**
   * Builds a minimal spec text; the default seq is one u1 field named a, so ksy("foo") gives a
   * valid spec whose meta id is foo.
   */
  private def ksy(id: String, seq: String = "  - id: a\n    type: u1\n") = s"meta:\n  id: $id\nseq:\n$seq"

  /** Writes the files into the project folder and sets the project up as the runner does. */
  private def setUp(files: (String, String)*): (Project, KaitaiCompile) = {
    // Files must exist before Runner.setUp applies build.gradle, and parent folders are made first
    // so nested paths such as src/main/ksy/sub/foo.ksy can be written.
    for ((name, text) <- files) {
      val f = new File(dir, name)
      f.getParentFile.mkdirs()
      Files.writeString(f.toPath, text)
    }
    val project = Runner.setUp(dir)
    (project, project.getTasks.getByName("compileKaitai").asInstanceOf[KaitaiCompile])
  }

  private def out(path: String) = new File(dir, "build/generated/kaitai/" + path)

  private def javaWiring(project: Project, task: KaitaiCompile) = {
    val compileJava = project.getTasks.getByName("compileJava")
    val main = project.getExtensions.getByType(classOf[SourceSetContainer]).getByName("main")
    (main.getJava.getSrcDirs.contains(out("")), compileJava.getTaskDependencies.getDependencies(compileJava).contains(task))
  }

  @Test def javaProjectCompilesIntoPackageAndWiresCompileJava(): Unit = {
    // The stale file checks that compile clears the output folder first; the spec in sub/ must
    // still land under com/example, so the path follows javaPackage, not the source folder.
    val (project, task) = setUp("build.gradle" -> (plugins + "kaitai { javaPackage = 'com.example' }"),
      "src/main/ksy/sub/foo.ksy" -> ksy("foo"), "build/generated/kaitai/stale.txt" -> "old")
    assertEquals("build", task.getGroup)
    task.compile()
    assertTrue(out("com/example/Foo.java").isFile)
    assertFalse(out("stale.txt").exists)
    assertEquals((true, true), javaWiring(project, task))
  }

  @Test def otherTargetAddsNothingToJava(): Unit = {
    val (project, task) = setUp("build.gradle" -> (plugins + "kaitai { target = 'python' }"),
      "src/main/ksy/foo.ksy" -> ksy("foo"))
    task.compile()
    assertTrue(out("foo.py").isFile)
    assertEquals((false, false), javaWiring(project, task))
  }

  @Test def errorsFailTheTaskAfterEveryFileIsTried(): Unit = {
    // This seq compiles, so warn.ksy must stay out of the failure message and yield Warn.java once
    // the failing specs are deleted.
    val warning = "  - id: body_size\n    type: u1\n  - id: body\n    size: body_size\n"
    val (_, task) = setUp("build.gradle" -> plugins, "src/main/ksy/bad.ksy" -> ksy("bad", "  - id: a\n    type: nosuch\n"),
      "src/main/ksy/broken.ksy" -> "meta: [\n", "src/main/ksy/good.ksy" -> ksy("good"),
      "src/main/ksy/warn.ksy" -> ksy("warn", warning))
    // Runs compile, requires a GradleException and returns its message for the checks below.
    def failure() = assertThrows(classOf[GradleException], () => task.compile()).getMessage
    val message = failure()
    assertTrue(message.startsWith("Kaitai compilation failed:\n"), message)
    assertTrue(message.contains("bad.ksy") && message.contains("broken.ksy") && !message.contains("warn.ksy"), message)
    // Good.java is written despite the failures, so one bad spec doesn't stop the others.
    assertTrue(out("Good.java").isFile)
    new File(dir, "src/main/ksy/bad.ksy").delete()
    new File(dir, "src/main/ksy/broken.ksy").delete()
    task.compile()
    assertTrue(out("Warn.java").isFile)
    // A target the compiler lacks throws for each file; one that can't write read-write fails each spec.
    task.getTarget.set("nosuch")
    val thrown = failure()
    assertTrue(thrown.contains("good.ksy: ") && thrown.contains("warn.ksy: "), thrown)
    task.getTarget.set("cpp_stl")
    task.getReadWrite.set(true)
    assertTrue(failure().contains("an implementation is missing"))
  }

  @Test def importPathsOpaqueTypesAndReadWriteReachTheCompiler(): Unit = {
    val settings = "kaitai { importPaths.from('common'); opaqueTypes = true; readWrite = true }"
    // shape imports point from the common import path and uses outside, a type no spec defines,
    // which needs opaqueTypes; _write in the output shows readWrite reached the compiler.
    val (_, task) = setUp("build.gradle" -> (plugins + settings), "common/point.ksy" -> ksy("point"),
      "src/main/ksy/shape.ksy" -> (ksy("shape", "  - id: p\n    type: point\n  - id: o\n    type: outside\n")
        .replace("id: shape\n", "id: shape\n  imports: [/point]\n")))
    task.compile()
    assertTrue(Files.readString(out("Shape.java").toPath).contains("_write"))
  }

  @Test def valueSetOnTheTaskWins(): Unit = {
    // Both the extension and the task set javaPackage; the task's value must decide the output
    // path.
    val settings = "kaitai { javaPackage = 'from.ext' }\ntasks.named('compileKaitai') { javaPackage = 'from.task' }"
    val (_, task) = setUp("build.gradle" -> (plugins + settings), "src/main/ksy/foo.ksy" -> ksy("foo"))
    task.compile()
    assertTrue(out("from/task/Foo.java").isFile)
  }

  @Test def androidVariantsTakeTheOutputOnlyForJava(): Unit = {
    val android = "apply plugin: 'com.android.library'\napply plugin: 'org.valrafen.kaitai'\n"
    // For java, both the debug and release compile tasks must depend on the task and take Foo.java
    // as input; for python, neither may.
    for (target <- Seq("java", "python")) {
      val (project, task) = setUp("build.gradle" -> s"$android kaitai { target = '$target' }", "src/main/ksy/foo.ksy" -> ksy("foo"))
      task.compile()
      for (variant <- Seq("Debug", "Release")) {
        val compile = project.getTasks.getByName(s"compile${variant}JavaWithJavac")
        val wired = (compile.getTaskDependencies.getDependencies(compile).contains(task), compile.getInputs.getFiles.contains(out("Foo.java")))
        assertEquals(if (target == "java") (true, true) else (false, false), wired)
      }
    }
  }
}
