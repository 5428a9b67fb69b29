package net.fabricmc.api;

/**
 * Stand-in for Fabric's client entrypoint type, which Fabric calls once when the client starts.
 */
public interface ClientModInitializer
{
    void onInitializeClient();
}
