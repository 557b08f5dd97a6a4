package np.dcc.protect;

/** Stand-in for the code protector's loader (not the real one): loads nothing. */
public class EntryPoint {
    public static void stub(int index) {
    }
}
