// Stand-in for the IDE platform's project.
package com.intellij.openapi.project

interface Project {
  val name: String
}
