package com.solrator.toolkit.credentials;

/**
 * The "Protection" a profile records for its MAC algorithm: the key length in bits that
 * ProtectedIniFile.setProtectionAlgorithm takes for it.
 */
final class EntrustProfileProtectionAlgorithms {

    private EntrustProfileProtectionAlgorithms() {
    }

    /** @throws IllegalArgumentException for an algorithm ProtectedIniFile does not know */
    static int getProtectionId(String macAlgorithm) {
        // Matching ignores case, so "PBEWITHSHA1ANDDES-CBC" also gives 64. CAST5 and IDEA share
        // 128, so the number alone does not tell them apart.
        if (macAlgorithm.equalsIgnoreCase("pbeWithSHA1AndCAST5-CBC") || macAlgorithm.equalsIgnoreCase("pbeWithSHA1AndIDEA-CBC"))
            return 128;
        if (macAlgorithm.equalsIgnoreCase("pbeWithSHA1AndDES-CBC"))
            return 64;
        if (macAlgorithm.equalsIgnoreCase("pbeWithSHA1AndDES-EDE3-CBC"))
            return 192;
        // Every other name is refused rather than given a default length. A null name throws
        // NullPointerException at the first comparison.
        throw new IllegalArgumentException("Unsupported 'MAC Algorithm': '" + macAlgorithm + "'");
    }
}
