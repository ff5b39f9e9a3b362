/*
 * Permission name strings under the app's package prefix for the C2D_MESSAGE and MIPUSH_RECEIVE
 * permissions.
 */
package hsl.p2pipcam;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "hsl.p2pipcam.permission.C2D_MESSAGE";
    public static final String MIPUSH_RECEIVE = "hsl.p2pipcam.permission.MIPUSH_RECEIVE";
  }
}
