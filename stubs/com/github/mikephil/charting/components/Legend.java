// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.components;

/** The legend; this stand-in draws none (the charts here turn it off). */
public class Legend extends ComponentBase {
}
