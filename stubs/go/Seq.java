// Stand-in for gomobile's Seq runtime (go.Seq): there is no Go library to load here; the native
// side of Garnofen's functions is ShadowGarnofen.
package go;

public final class Seq {
  private Seq() {}

  public static void touch() {}

  public static void incGoRef(int refnum, Proxy proxy) {}

  public static void trackGoRef(int refnum, Proxy proxy) {}

  public interface Proxy {
    int incRefnum();
  }
}
