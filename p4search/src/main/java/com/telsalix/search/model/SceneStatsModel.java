package com.telsalix.search.model;

import java.util.HashMap;

/**
 * Statistics of a 3D scene, read from the {@code dam_scene_stats} attribute written by the renderer
 * (e.g. counts of meshes, vertices, materials). Its keys are kept as written.
 */
public class SceneStatsModel extends HashMap<String, Object> {
    /**
     * Needed because HashMap is Serializable. Change it if the serialised form changes.
     */
    private static final long serialVersionUID = 1L;
}
