package com.dratanor;

public final class R {
  private R() {}
}
