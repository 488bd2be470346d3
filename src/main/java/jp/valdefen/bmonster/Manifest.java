package jp.valdefen.bmonster;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Permission name is the package name jp.valdefen.bmonster plus a C2D_MESSAGE suffix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.valdefen.bmonster.permission.C2D_MESSAGE";
  }
}
