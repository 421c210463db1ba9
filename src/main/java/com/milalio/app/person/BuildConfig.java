package com.milalio.app.person;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
