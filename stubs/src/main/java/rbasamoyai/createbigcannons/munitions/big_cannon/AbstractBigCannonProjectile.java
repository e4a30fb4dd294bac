// Stand-in for Create Big Cannons's AbstractBigCannonProjectile (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/** A big cannon shell: the charge it adds, the charge it needs, and its ballistics (read by reflection). */
public abstract class AbstractBigCannonProjectile {
    private final float addedChargePower;
    private final float minimumChargePower;
    private final BallisticPropertiesComponent ballistics;

    protected AbstractBigCannonProjectile(final float addedChargePower, final float minimumChargePower,
                                          final BallisticPropertiesComponent ballistics) {
        this.addedChargePower = addedChargePower;
        this.minimumChargePower = minimumChargePower;
        this.ballistics = ballistics;
    }

    public float addedChargePower() {
        return this.addedChargePower;
    }

    public float minimumChargePower() {
        return this.minimumChargePower;
    }

    protected BallisticPropertiesComponent getBallisticProperties() {
        return this.ballistics;
    }
}
