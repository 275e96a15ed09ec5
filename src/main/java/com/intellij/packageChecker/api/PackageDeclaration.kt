/*
 * Pairs a Package with an optional PSI anchor and text range for its declaration; the element is
 * resolved again from the anchor on each read.
 */
package com.intellij.packageChecker.api

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiAnchor
import com.intellij.psi.PsiElement

data class PackageDeclaration(
  val pkg: Package,
  val psiElementRef: PsiAnchor?,
  val range: TextRange? = null,
) {
  constructor(pkg: Package, psiElement: PsiElement?, range: TextRange? = null) : this(pkg, psiElement?.let { psiElement ->
    ReadAction.compute<PsiAnchor?, Throwable> {
      // An element that is already invalid yields a null anchor instead of one that cannot be
      // resolved.
      if (!psiElement.isValid) null
      else PsiAnchor.create(psiElement)
    }
  }, range)

  constructor(pkg: Package) : this(pkg, null as PsiAnchor?, null)

  val psiElement: PsiElement?
      get() = psiElementRef?.retrieve()

  override fun toString(): String = "PackageDeclaration(pkg=$pkg)"
}
