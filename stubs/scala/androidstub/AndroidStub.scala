// A stand-in for the Android Gradle plugin's runtime, which can't run here (no Android SDK, no Gradle
// distribution). Not the real plugin: it answers only what KaitaiPlugin calls of the real API interfaces.
package androidstub

import java.lang.reflect.Proxy

import scala.collection.mutable.ArrayBuffer

import com.android.build.api.variant.{AndroidComponentsExtension, Variant, VariantSelector}
import kotlin.jvm.functions.Function1
import org.gradle.api.{Action, Plugin, Project, Task}
import org.gradle.api.file.{Directory, DirectoryProperty}
import org.gradle.api.tasks.TaskProvider

/** `com.android.library`: what a user's build applies; it brings `com.android.base`. */
class LibraryPlugin extends Plugin[Project] {
  def apply(project: Project): Unit = project.getPluginManager.apply("com.android.base")
}

/**
 * `com.android.base`: adds `androidComponents` and, after the build script, makes the variants debug and release,
 * each with a plain task standing for its Java compile, and hands each to every onVariants action.
 */
class BasePlugin extends Plugin[Project] {

  /** An instance of the interface that answers the named members and refuses the rest. */
  private def answering[T](c: Class[T])(answers: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    c.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array(c), (self, method, args) =>
      answers.applyOrElse((method.getName, args), (_: (String, Array[AnyRef])) => method.getName match {
        case "toString" => c.getSimpleName + " stand-in"
        case "hashCode" => Int.box(System.identityHashCode(self))
        case "equals" => Boolean.box(self eq args(0))
        case name => throw new UnsupportedOperationException(name + " is not in the Android stand-in")
      })))

  def apply(project: Project): Unit = {
    val actions = ArrayBuffer[Action[Variant]]()
    lazy val selector: VariantSelector = answering(classOf[VariantSelector]) { case ("all", _) => selector }
    project.getExtensions.add(classOf[AndroidComponentsExtension[_, _, _]], "androidComponents",
      answering(classOf[AndroidComponentsExtension[_, _, _]]) {
        case ("selector", _) => selector
        case ("onVariants", Array(_, action: Action[Variant @unchecked])) => actions += action; null
      })
    project.afterEvaluate((_: Project) => for (name <- Seq("debug", "release")) {
      val compile = project.getTasks.register(s"compile${name.capitalize}JavaWithJavac")
      val java = answering(classOf[com.android.build.api.variant.SourceDirectories.Flat]) {
        case ("addGeneratedSourceDirectory", Array(task: TaskProvider[Task @unchecked], wiredWith: Function1[Task, DirectoryProperty] @unchecked)) =>
          compile.configure((c: Task) => { c.dependsOn(task); c.getInputs.dir(task.flatMap[Directory]((t: Task) => wiredWith.invoke(t))) }); null
      }
      val sources = answering(classOf[com.android.build.api.variant.Sources]) { case ("getJava", _) => java }
      val variant = answering(classOf[Variant]) { case ("getSources", _) => sources }
      actions.foreach(_.execute(variant))
    })
  }
}
