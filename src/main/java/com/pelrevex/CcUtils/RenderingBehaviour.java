package com.pelrevex.CcUtils;

/**
 * How the GL mode treats its textures; the engine reloads them when a new surface is created.
 */
public enum RenderingBehaviour {
	ReloadTexturesOnResume,
}
