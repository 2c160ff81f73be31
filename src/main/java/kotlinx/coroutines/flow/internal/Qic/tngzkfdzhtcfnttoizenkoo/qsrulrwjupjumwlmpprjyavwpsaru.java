/*
 * Holds six public static final int constants for other code to read, with no methods, mutable
 * state or required call order.
 */
package kotlinx.coroutines.flow.internal.Qic.tngzkfdzhtcfnttoizenkoo;

public final class qsrulrwjupjumwlmpprjyavwpsaru {

    /**
     * These are compile-time constants, so Java inlines their values into any code that reads
     * them.
     */
    public static final int AWJUZGSPQG = 865366840;
    
    public static final int DEFAXFPSOC = 659973655;
    
    public static final int GSGDQZCCVV = -224081479;
    
    public static final int INZYFWJYGX = -1102101604;
    
    public static final int ODKLMFTROH = -2147022685;
    
    public static final int YWKYUFNXKC = -1987290759;
}
