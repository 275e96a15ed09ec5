/*
 * Turns Amper dependency notations of the form group:artifact:version[:classifier] into maven
 * Package objects and PackageDeclarations that anchor the declaring PSI element. The per-file scan
 * runs under a read action and skips any entry whose text is missing or has fewer than three
 * colon-separated parts. One entry point caches the per-file result on the PsiFile. Another
 * rescans the build file and then each template of its Amper module, with no caching.
 */
package com.intellij.packageChecker.amper

import com.intellij.amper.codeInsight.findAllDependenciesValues
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.findAmperModuleForModuleFile
import com.intellij.amper.project.entities.AmperModel
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.workspaceModel.ide.toPath

/**
 * This returns null when the notation has fewer than three parts; a parsed classifier is not
 * passed to the package.
 */
fun createPackage(project: Project, dependency: AmperModel.Fragment.Notation.MavenDependency): Package? {
  val coordinates = parseCoordinates(dependency.coordinates) ?: return null
  return Package.create(project, PackageType.maven, coordinates.groupId, coordinates.artifactId, coordinates.version)
}

fun getOrFindDeclaredDependenciesInFileOnly(psiFile: PsiFile): List<PackageDeclaration> {
  // The result is recomputed once any of the three dependencies passed below reports a change:
  // project roots, the Amper modification tracker or this file.
  return CachedValuesManager.getCachedValue(psiFile) {
    val dependencies = psiFile.findDeclaredDependenciesInFile()

    return@getCachedValue CachedValueProvider.Result.create(
      dependencies,
      ProjectRootManager.getInstance(psiFile.project),
      AmperFilesModificationTracker.getInstance(psiFile.project), psiFile
    )
  }
}

/**
 * Build-file declarations come first, followed by each template's declarations in template order.
 * Identical declarations from different files are kept.
 */
fun findDeclaredDependenciesFollowingLinks(project: Project, buildFile: VirtualFile): List<PackageDeclaration> {
  val dependencyElements = mutableListOf<PackageDeclaration>()

  val psiFile = runReadAction { buildFile.findPsiFile(project) } ?: return emptyList()
  val declarationInBuildFile = psiFile.findDeclaredDependenciesInFile()
  dependencyElements.addAll(declarationInBuildFile)

  // A build file with no Amper module returns the declarations found in the file itself.
  val amperModuleOrTemplate = project.findAmperModuleForModuleFile(buildFile) ?: return dependencyElements
  val templatePaths = amperModuleOrTemplate.templates.map { it.toPath() }

  for (templatePath in templatePaths) {
    // With refresh disabled, a template the virtual file system does not already know is skipped
    // rather than loaded from disk.
    val templateFile = VfsUtil.findFile(templatePath, /* refreshIfNeeded = */ false) ?: continue
    val templatePsiFile = runReadAction { templateFile.findPsiFile(project) } ?: continue
    val declarationsInTemplate = templatePsiFile.findDeclaredDependenciesInFile()
    dependencyElements.addAll(declarationsInTemplate)
  }

  return dependencyElements
}

private fun PsiFile.findDeclaredDependenciesInFile(): List<PackageDeclaration> {
  val result = mutableListOf<PackageDeclaration>()
  // PSI traversal needs a read action; the list is filled inside it and returned afterwards.
  runReadAction {
    findAllDependenciesValues(this).forEach { dependency: PsiElement ->
      val dependencyText = getDependencyText(dependency) ?: return@forEach
      val coordinates = parseCoordinates(dependencyText) ?: return@forEach

      val pkg = Package.create(project, PackageType.maven, coordinates.groupId, coordinates.artifactId, coordinates.version)
      // Only the element anchor is recorded here, with no text range.
      result.add(PackageDeclaration(pkg, dependency, null))
    }
  }

  return result
}

private fun parseCoordinates(coordinates: String): MavenCoordinates? {
  // For example, "org.example:lib:1.2:jdk8" gives group org.example, artifact lib, version 1.2 and
  // classifier jdk8. "org.example:lib" returns null, and any parts after the fourth are ignored.
  val splits = coordinates.split(":")
  if (splits.size < 3) return null

  return MavenCoordinates(
    groupId = splits[0],
    artifactId = splits[1],
    version = splits[2],
    classifier = splits.getOrNull(3)
  )
}
