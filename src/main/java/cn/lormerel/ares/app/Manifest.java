package cn.lormerel.ares.app;

/**
 * Generated holder for the permission name strings the app declares, so code can refer to them
 * without literals.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive push messages
     */
    public static final String MIPUSH_RECEIVE = "cn.lormerel.permission.MIPUSH_RECEIVE";
  }
}
