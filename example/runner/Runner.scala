package org.valrafen.kaitai.example

import java.io.File
import java.nio.file.Files

import scala.jdk.CollectionConverters._
import scala.util.Try

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.valrafen.kaitai.KaitaiCompile

/**
 * Does the Gradle host's part for a project folder: builds the project, applies its build.gradle,
 * runs the compileKaitai task's action and prints what it made and which tasks depend on it.
 */
object Runner {

  /** Creates the project at dir, applies its build.gradle and runs the afterEvaluate actions. */
  def setUp(dir: File): Project = {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.apply(Map[String, AnyRef]("from" -> "build.gradle").asJava)
    val p = project.asInstanceOf[ProjectInternal]
    p.getProjectEvaluationBroadcaster.afterEvaluate(p, p.getState)
    project
  }

  def main(args: Array[String]): Unit = {
    val code = try {
      val project = setUp(new File(args(0)).getAbsoluteFile)
      val task = project.getTasks.getByName("compileKaitai").asInstanceOf[KaitaiCompile]
      task.compile()
      val out = task.getOutputDir.get.getAsFile.toPath
      Files.walk(out).filter(Files.isRegularFile(_)).sorted.forEach(f => println(out.relativize(f)))
      // Some of Gradle's own tasks (buildDependents) can't resolve their dependencies outside a build.
      project.getTasks.asScala.filter(t => Try(t.getTaskDependencies.getDependencies(t).contains(task)).getOrElse(false))
        .foreach(t => println(t.getName))
      0
    } catch {
      case e: Exception =>
        println("BUILD FAILED")
        println(e.getMessage)
        1
    }
    sys.exit(code)
  }
}
