/*
 * Holds error and warning lists; only errors count toward hasErrors.
 */
package org.valrafen.kaitai

class KaitaiResult(errors: java.util.List[String], warnings: java.util.List[String]) {

  /**
   * Warnings are ignored here, even when present.
   */
  def hasErrors: Boolean = !errors.isEmpty

  def getErrors: java.util.List[String] = errors

  def getWarnings: java.util.List[String] = warnings

}
