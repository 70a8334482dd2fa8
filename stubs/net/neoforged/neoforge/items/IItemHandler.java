// Stand-in for NeoForge's IItemHandler (host program, not rebuilt): an inventory seen through a capability (the mod only tests for one).
package net.neoforged.neoforge.items;

public interface IItemHandler {
}
