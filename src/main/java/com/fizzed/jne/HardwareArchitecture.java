package com.fizzed.jne;

public enum HardwareArchitecture {

    ANY(null),
    UNKNOWN(null),

    X32(new String[] {"i386"}),
    X64(new String[] {"x86_64", "amd64"}),

    ARMEL(null),
    ARMHF(null),
    ARM64(new String[] {"aarch64"}),

    RISCV64(null),
    MIPS64LE(null),

    // technically these might belong in side of a seperate "system" enum??,
    S390X(null),
    PPC64LE(null);

    private final String[] aliases;

    HardwareArchitecture(final String[] aliases) {
        this.aliases = aliases;
    }

    /**
     * Constants built with null return null here, not an empty array, so callers must check before
     * iterating.
     */
    final public String[] getAliases() {
        return this.aliases;
    }

}
