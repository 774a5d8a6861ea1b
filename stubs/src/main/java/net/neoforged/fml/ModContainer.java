// Stand-in for NeoForge's ModContainer: the loaded mod a mod's constructor is handed.
package net.neoforged.fml;

/**
 * This is empty. NeoForge's gives the mod id and the mod event bus.
 */
public class ModContainer {
}
