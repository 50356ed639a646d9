package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Stand-in for Fabric Loader's Mixin service bootstrap: names the service. */
public class MixinServiceStandInBootstrap implements IMixinServiceBootstrap {

    @Override
    public String getName() {
        return MixinServiceStandIn.NAME;
    }

    @Override
    public String getServiceClassName() {
        return MixinServiceStandIn.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
