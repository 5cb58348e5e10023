/*
 * Maps upper-cased symbology names to generators, held in one lazily built shared instance.
 * getInstance fills the table with the default generators, and the GS1-128 and databar generators
 * share one AI validator. Callers resolve a BarCode through getGenerator, which throws a
 * BarCodeException instead of returning null. Lookups upper-case the name, so matching ignores
 * case.
 */
package com.brabera.util.barcode;

import com.brabera.util.barcode.ai.AiParser;
import com.brabera.util.barcode.generators.Code39Generator;
import com.brabera.util.barcode.generators.CodabarGenerator;
import com.brabera.util.barcode.generators.Ean13Generator;
import com.brabera.util.barcode.generators.Ean13Generator2;
import com.brabera.util.barcode.generators.Ean8Generator;
import com.brabera.util.barcode.generators.Gs1128Generator;
import com.brabera.util.barcode.generators.Interleaved2of5Generator;
import com.brabera.util.barcode.generators.UpcaGenerator;
import com.brabera.util.barcode.generators.ValidatorWrapper;
import com.brabera.util.barcode.generators.databar.Gs1DatabarGenerator;

import java.util.Hashtable;

public class BarCodeRegistry {
    private static BarCodeRegistry INSTANCE;
    /**
     * Keyed by the upper-cased name, and put replaces any earlier entry, so when two generators
     * claim the same name the one registered later wins.
     */
    private Hashtable<String, BarCodeGenerator> generators = new Hashtable<String, BarCodeGenerator>();
    private AiParser aiParser = new AiParser();

    /**
     * Synchronized, so the instance is created and filled once, and other threads wait until
     * registerDefaults has finished.
     */
    public static synchronized BarCodeRegistry getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BarCodeRegistry();
            INSTANCE.registerDefaults();
        }
        return INSTANCE;
    }

    public BarCodeGenerator getGenerator(BarCode code) throws BarCodeException {
        BarCodeGenerator generator = findGenerator(code.symbology);
        if (generator == null) throw new BarCodeException("Unknown symbology (" + code.symbology + ")");
        return generator;
    }

    public BarCodeGenerator findGenerator(String symbology) {
        // A null symbology throws NullPointerException here.
        return generators.get(symbology.toUpperCase());
    }

    public void register(BarCodeGenerator generator) {
        for (String symbology : generator.getSymbologies()) generators.put(symbology.toUpperCase(), generator);
    }

    public void registerDefaults() {
        ValidatorWrapper wrapper = new ValidatorWrapper(aiParser);
        register(new UpcaGenerator());
        register(new Ean13Generator2());
        register(new Ean8Generator());
        register(new Code39Generator());
        register(new Ean13Generator());
        register(new Gs1128Generator(wrapper));
        register(new Interleaved2of5Generator());
        register(new CodabarGenerator());
        // Any failure here is printed and swallowed, including linkage errors. The registry then
        // works without that generator.
        try {
            // register GS1_Databar, if available on this platform
            register(new Gs1DatabarGenerator(wrapper));
        } catch (Throwable e) {
            System.out.println("No GS1_Databar generator: " + e);
        }
    }
}
