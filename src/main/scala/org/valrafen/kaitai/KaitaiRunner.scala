/*
 * Compiles Kaitai Struct specs into one target language, one source file at a time, collecting
 * every reported problem as a plain message string into error or warning lists that come back in a
 * KaitaiResult.
 */
package org.valrafen.kaitai

import java.io.File
import java.util

object KaitaiRunner {
  def compile(
    srcFiles: util.List[File],
    outDir: File,
    target: String,
    importPaths: util.List[String],
    javaPackage: String,
    opaqueTypes: Boolean,
    readWrite: Boolean
  ) = {
    import io.kaitai.struct._
    import io.kaitai.struct.format._
    import JavaMain._
    import scala.jdk.CollectionConverters._
    import io.kaitai.struct.problems.ProblemSeverity

    KSVersion.current = Version.version

    val config = CLIConfig(
      srcFiles = srcFiles.asScala.map(_.toString).toSeq,
      outDir = outDir,
      runtime = RuntimeConfig(
        autoRead = !readWrite,
        opaqueTypes = opaqueTypes,
        java = JavaRuntimeConfig(javaPackage),
        readWrite = readWrite,
        zeroCopySubstream = !readWrite,
      ),
      targets = Seq(target),
      importPaths = importPaths.asScala.toSeq,
    )

    val errors = new util.ArrayList[String]()
    val warnings = new util.ArrayList[String]()
    val jm = new JavaMain(config)
    // Each file gets its own try, so a throw while handling one file is recorded and the remaining
    // files are still compiled.
    config.srcFiles.foreach((srcFile) => try {
        val (specsOpt, precompileProblems) = io.kaitai.struct.formats.JavaKSYParser.localFileToSpecs(srcFile, config)

        // Only Warning severity goes to warnings; every other severity is counted as an error.
        precompileProblems.foreach((problem) => {
            if (problem.severity == ProblemSeverity.Warning)
              warnings.add(problem.message)
            else
              errors.add(problem.message)
          })

        // An empty specsOpt skips compilation, leaving only the problems gathered above.
        specsOpt.foreach((specs) => {
            val specEntries = jm.compileOneLang(specs, target, config.outDir.toString)

            specEntries.values.foreach(_ match {
                case failed: io.kaitai.struct.CompileLog.SpecFailure =>
                  failed.errors.foreach((problem) => errors.add(problem.message))
                case _: io.kaitai.struct.CompileLog.SpecSuccess =>
              })
          })
      } catch {
        // A null message falls back to toString, giving for example "a.ksy:
        // java.lang.NullPointerException".
        case ex: Throwable =>
          errors.add(srcFile + ": " + Option(ex.getMessage).getOrElse(ex.toString))
      })

    new KaitaiResult(errors, warnings)
  }
}
