/*
 * Maps 3D model formats to the vector model that renders them. Each constant carries a lower-case
 * extension, a MIME type and its own model instance. The four USD forms each create a separate
 * UsdModel, while unlisted kinds fall back to _OTHER with BasicModel. parse resolves a ContentType
 * through EnumTypes, where an extension match, ignoring case, beats a MIME match, so _OTHER must
 * stay last.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.vector.BasicModel;
import com.telsalix.search.preview.vector.DaeModel;
import com.telsalix.search.preview.vector.FbxModel;
import com.telsalix.search.preview.vector.GlbModel;
import com.telsalix.search.preview.vector.GltfModel;
import com.telsalix.search.preview.vector.ObjModel;
import com.telsalix.search.preview.vector.UsdModel;
import com.telsalix.search.preview.vector.VectorModel;
import com.telsalix.search.preview.vector.X3dModel;

import java.util.List;

/**
 * 3D model files, previewed by {@link com.telsalix.search.preview.vector.VectorPreview} with the
 * {@link VectorModel} of the kind (which finds the textures it needs).
 */
public enum VectorTypes implements EnumTypes {
    _OBJ("obj", "model/obj", new ObjModel()),
    _FBX("fbx", "application/vnd.autodesk.fbx", new FbxModel()),
    _GLB("glb", "model/gltf-binary", new GlbModel()),
    _GLTF("gltf", "model/gltf+json", new GltfModel()),
    _DAE("dae", "model/vnd.collada+xml", new DaeModel()),
    _X3D("x3d", "model/x3d+xml", new X3dModel()),
    _USD("usd", "model/vnd.usd", new UsdModel()),
    _USDA("usda", "model/vnd.usda", new UsdModel()),
    _USDC("usdc", "model/vnd.usdc", new UsdModel()),
    _USDZ("usdz", "model/vnd.usdz+zip", new UsdModel()),
    _STL("stl", "model/x.stl-binary", new BasicModel()),
    _3DS("3ds", "image/x-3ds", new BasicModel()),
    _PLY("ply", "model/x-ply", new BasicModel()),
    /**
     * _OTHER has no extension and no MIME type, so find never returns it. It is reached only as
     * the fallback of parse.
     */
    _OTHER(null, null, new BasicModel());

    private final String ext;
    private final Mime mime;
    private final VectorModel model;

    VectorTypes(String ext, String mime, VectorModel model) {
        this.ext = ext;
        // A null MIME type stays null because Mime.build cannot take null.
        this.mime = mime == null ? null : Mime.build(mime);
        this.model = model;
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    public VectorModel getModel() {
        return model;
    }

    /**
     * This is true only for a listed extension or MIME type. For example, "scene.GLB" matches _GLB
     * by extension before any MIME type is compared.
     */
    public static boolean isVector(Mime mime, String ext) {
        return EnumTypes.find(List.of(values()), mime, ext) != null;
    }

    /**
     * The result is never null: an unknown type becomes _OTHER, whose BasicModel is used.
     */
    public static VectorTypes parse(ContentType type) {
        return EnumTypes.parse(List.of(values()), type.getMime(), type.getExt());
    }

    /**
     * Unlike EnumTypes.capabilities, each row also carries the model's render and texture flags.
     * It reads the fields directly, skips _OTHER through its null extension, and assumes every
     * constant with an extension has a MIME type.
     */
    public static List<Capability> getCapabilities() {
        return List.of(values()).stream().filter(t -> t.ext != null)
                .map(t -> new Capability(t.ext, t.mime.toString(), t.model.isRenderCapable(), t.model.isTextureCapable()))
                .toList();
    }
}
