package com.solsalix.call;

public final class R {
  private R() {}
}
