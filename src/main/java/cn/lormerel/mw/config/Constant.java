package cn.lormerel.mw.config;

public class Constant {

    /**
     * Two public string constants, MW_1 and MW_2, shared across code.
     */
    public static final String MW_1 = "YOUR_MW_1_KEY";
    public static final String MW_2 = "YOUR_MW_2_KEY";
}
