package com.solsalix.safe

/** Outcome of a review: a cleaned view, the original as is, or a refusal with a code. */
sealed class SafeReview {
  class Cleaned(val view: CleanedView) : SafeReview()
  /**
   * Carries no data, so one shared instance serves every case.
   */
  object AsIs : SafeReview()
  class Refused(val code: String) : SafeReview()
}
