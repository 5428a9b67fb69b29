package com.bl.resourcepacksettings.mixin;

import java.util.stream.Stream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import com.bl.resourcepacksettings.FilteredPackResources;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;

/**
 * Hides each pack's disabled files from the game: every source that {@link Pack#open} hands out is wrapped in a
 * {@link FilteredPackResources}.
 */
@Mixin(Pack.class)
public abstract class PackMixin
{
    @Inject(method = "open", at = @At("RETURN"), cancellable = true)
    private void resourcepacksettings$filterDisabled(CallbackInfoReturnable<Stream<PackResources>> cir)
    {
        cir.setReturnValue(cir.getReturnValue().map(FilteredPackResources::new));
    }
}
