package com.eldafen.stickynoteswidgetfree;

//*********************************************************************
// Nombre: BuildConfig.java
// Paquete: com.eldafen.stickynoteswidgetfree
// Función: Constanes de compilación para la versión gratuita con
// anuncios.
//*********************************************************************

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eldafen.stickynoteswidgetfree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ads";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.3.1";
}
