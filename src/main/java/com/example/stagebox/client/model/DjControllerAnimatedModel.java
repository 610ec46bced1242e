/*
 * Decodes a JSON manifest plus its binary buffer into an immutable animated model of a DJ
 * controller, throwing IllegalArgumentException on the first check that fails. decode checks
 * format, version, byte length and optional SHA-256, then parses buffer views and accessors that a
 * caching BinaryReader uses to pull float and index arrays out of the buffer. Only nodes in the
 * subtrees of the listed animated roots are kept, and only meshes those nodes use are read.
 * Materials, per-variant colour palettes and linear animation clips are parsed next. Last, each
 * root's subtree is baked into per-material flat triangle lists in the root's local space, and
 * each root's pose at the end of the "stagebox_off" clip is recorded.
 */
package com.example.stagebox.client.model;

import com.example.stagebox.block.DjControllerVariant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Instances come only from decode or the shared EMPTY; every field is final and is set once in the
 * private constructor.
 */
public final class DjControllerAnimatedModel {
   /**
    * Accessor component-type codes. BinaryReader compares accessor componentType against them:
    * FLOAT for vertex and keyframe data, the three unsigned widths for indices.
    */
   private static final int FLOAT = 5126;
   private static final int UNSIGNED_BYTE = 5121;
   private static final int UNSIGNED_SHORT = 5123;
   private static final int UNSIGNED_INT = 5125;
   /**
    * The only primitive mode accepted, and also the value assumed when a primitive has no "mode".
    */
   private static final int TRIANGLES = 4;
   /**
    * Shared placeholder returned by empty(): it has no roots, so isEmpty() is true. Scale 1 and
    * zero rotation and translation give an identity placement. Its palette map is empty, so
    * palette() returns null for it.
    */
   private static final DjControllerAnimatedModel EMPTY = new DjControllerAnimatedModel(
      new DjControllerAnimatedModel.Node[0],
      new DjControllerAnimatedModel.Mesh[0],
      new DjControllerAnimatedModel.Material[0],
      new EnumMap<>(DjControllerVariant.class),
      new HashMap<>(),
      new int[0],
      new DjControllerAnimatedModel.AnimatedPart[0],
      -1,
      -1,
      1.0F,
      0.0F,
      0.0F,
      0.0F,
      0.0F
   );
   /**
    * Same length as the manifest's node list so indices stay valid, but entries outside every
    * animated subtree are null.
    */
   private final DjControllerAnimatedModel.Node[] nodes;
   /**
    * Same length as the manifest's mesh list; meshes not referenced by a kept node are never read
    * and stay null.
    */
   private final DjControllerAnimatedModel.Mesh[] meshes;
   private final DjControllerAnimatedModel.Material[] materials;
   /**
    * After decode this holds one Palette for each DjControllerVariant, because parsePalettes
    * throws if any variant is missing.
    */
   private final EnumMap<DjControllerVariant, DjControllerAnimatedModel.Palette> palettes;
   /**
    * Keyed by clip name; two clips with the same name leave only the later one, because
    * HashMap.put replaces the value.
    */
   private final Map<String, DjControllerAnimatedModel.AnimationClip> animations;
   private final int[] animatedRoots;
   /**
    * Parallel to animatedRoots: parts[i] is compiled from roots[i].
    */
   private final DjControllerAnimatedModel.AnimatedPart[] animatedParts;
   /**
    * -1 when semanticNodes lacks the key, which isPlatter then compares against.
    */
   private final int leftPlatterNode;
   private final int rightPlatterNode;
   /**
    * Whole-model placement read from coordinateTransform. It is stored for callers and never
    * applied to the baked geometry here.
    */
   private final float modelScale;
   private final float rotationYDegrees;
   private final float translateX;
   private final float translateY;
   private final float translateZ;

   private DjControllerAnimatedModel(
      DjControllerAnimatedModel.Node[] nodes,
      DjControllerAnimatedModel.Mesh[] meshes,
      DjControllerAnimatedModel.Material[] materials,
      EnumMap<DjControllerVariant, DjControllerAnimatedModel.Palette> palettes,
      Map<String, DjControllerAnimatedModel.AnimationClip> animations,
      int[] animatedRoots,
      DjControllerAnimatedModel.AnimatedPart[] animatedParts,
      int leftPlatterNode,
      int rightPlatterNode,
      float modelScale,
      float rotationYDegrees,
      float translateX,
      float translateY,
      float translateZ
   ) {
      this.nodes = nodes;
      this.meshes = meshes;
      this.materials = materials;
      this.palettes = palettes;
      this.animations = animations;
      this.animatedRoots = animatedRoots;
      this.animatedParts = animatedParts;
      this.leftPlatterNode = leftPlatterNode;
      this.rightPlatterNode = rightPlatterNode;
      this.modelScale = modelScale;
      this.rotationYDegrees = rotationYDegrees;
      this.translateX = translateX;
      this.translateY = translateY;
      this.translateZ = translateZ;
   }

   /**
    * Returns the same instance on every call, so identity comparison against it works.
    */
   public static DjControllerAnimatedModel empty() {
      return EMPTY;
   }

   /**
    * Steps run in a fixed order. Header checks come before any parsing. Node selection comes
    * before mesh parsing, because it decides which meshes are read. The off clip must be parsed
    * before compileAnimatedParts samples it. Missing required objects or arrays throw through
    * object() and array().
    */
   public static DjControllerAnimatedModel decode(JsonObject root, byte[] binary) {
      String format = string(root, "format", "");
      if (!"stagebox:dj_mesh".equals(format)) {
         throw new IllegalArgumentException("Unsupported DJ animated mesh format: " + format);
      }

      int version = integer(root, "version", -1);
      if (version != 1) {
         throw new IllegalArgumentException("Unsupported DJ animated mesh version: " + version);
      }

      // The default is the actual length, so a manifest without binaryByteLength always passes
      // this check.
      int expectedLength = integer(root, "binaryByteLength", binary.length);
      if (binary.length != expectedLength) {
         throw new IllegalArgumentException("DJ mesh binary length is " + binary.length + ", expected " + expectedLength);
      }

      String expectedHash = string(root, "binarySha256", "");
      // sha256 returns lowercase hex, so the comparison ignores case to accept uppercase digests.
      // The check is skipped when the key is absent.
      if (!expectedHash.isEmpty() && !expectedHash.equalsIgnoreCase(sha256(binary))) {
         throw new IllegalArgumentException("DJ mesh binary SHA-256 does not match its manifest");
      }

      // coordinateTransform must exist, and its translation array must hold exactly three numbers
      // or floatArray throws.
      JsonObject transform = object(root, "coordinateTransform");
      float modelScale = decimal(transform, "scale", 1.0F);
      float rotationY = decimal(transform, "rotationYDegrees", 0.0F);
      float[] translation = floatArray(array(transform, "translation"), 3);
      DjControllerAnimatedModel.BufferView[] bufferViews = parseBufferViews(array(root, "bufferViews"));
      DjControllerAnimatedModel.Accessor[] accessors = parseAccessors(array(root, "accessors"));
      // One reader serves both meshes and animations; its per-accessor cache means an accessor
      // used twice is decoded once.
      DjControllerAnimatedModel.BinaryReader reader = new DjControllerAnimatedModel.BinaryReader(binary, bufferViews, accessors);
      DjControllerAnimatedModel.Node[] allNodes = parseNodes(array(root, "nodes"));
      JsonObject semantics = object(root, "semanticNodes");
      // Root indices are taken as written here; markSubtree skips out-of-range ones, and
      // compileAnimatedParts rejects them later.
      int[] animatedRoots = intArray(array(semantics, "animatedRoots"));
      int leftPlatter = integer(semantics, "leftPlatter", -1);
      int rightPlatter = integer(semantics, "rightPlatter", -1);
      // Becomes true for every node reachable from any animated root through children links.
      boolean[] dynamicNodes = new boolean[allNodes.length];

      for (int rootNode : animatedRoots) {
         markSubtree(allNodes, dynamicNodes, rootNode);
      }

      // Dropped nodes keep their slots as null instead of being compacted, so child indices and
      // animation channel node indices need no remapping.
      DjControllerAnimatedModel.Node[] nodes = new DjControllerAnimatedModel.Node[allNodes.length];
      // One flag per manifest mesh. A mesh referenced by several kept nodes is flagged once and
      // parsed once.
      boolean[] usedMeshes = new boolean[array(root, "meshes").size()];

      for (int i = 0; i < allNodes.length; i++) {
         if (dynamicNodes[i]) {
            nodes[i] = allNodes[i];
            // The mesh reference is range-checked only for kept nodes; references held by dropped
            // nodes are never examined.
            if (allNodes[i].meshIndex >= 0) {
               if (allNodes[i].meshIndex >= usedMeshes.length) {
                  throw new IllegalArgumentException("Node " + i + " references invalid mesh " + allNodes[i].meshIndex);
               }

               usedMeshes[allNodes[i].meshIndex] = true;
            }
         }
      }

      DjControllerAnimatedModel.Material[] materials = parseMaterials(array(root, "materials"));
      // Reads vertex data only for flagged meshes; every other slot in the result stays null.
      DjControllerAnimatedModel.Mesh[] meshes = parseMeshes(array(root, "meshes"), usedMeshes, reader);
      // The material count passed in makes every palette supply exactly one colour pair per
      // material.
      EnumMap<DjControllerVariant, DjControllerAnimatedModel.Palette> palettes = parsePalettes(object(root, "palettes"), materials.length);
      // Channels are validated against the full node count, so a channel may target a node that
      // was dropped and holds null.
      Map<String, DjControllerAnimatedModel.AnimationClip> animations = parseAnimations(array(root, "animations"), nodes.length, reader);
      // get returns null when the manifest has no clip named "stagebox_off"; each part's off pose
      // then equals its root's rest pose.
      DjControllerAnimatedModel.AnimatedPart[] animatedParts = compileAnimatedParts(
         nodes, meshes, animatedRoots, leftPlatter, rightPlatter, animations.get("stagebox_off")
      );
      return new DjControllerAnimatedModel(
         nodes,
         meshes,
         materials,
         palettes,
         animations,
         animatedRoots,
         animatedParts,
         leftPlatter,
         rightPlatter,
         modelScale,
         rotationY,
         translation[0],
         translation[1],
         translation[2]
      );
   }

   /**
    * Missing fields default to zero. A byteStride of zero means tightly packed elements, which
    * BinaryReader resolves to the element size.
    */
   private static DjControllerAnimatedModel.BufferView[] parseBufferViews(JsonArray json) {
      DjControllerAnimatedModel.BufferView[] result = new DjControllerAnimatedModel.BufferView[json.size()];

      for (int i = 0; i < result.length; i++) {
         JsonObject value = json.get(i).getAsJsonObject();
         result[i] = new DjControllerAnimatedModel.BufferView(
            integer(value, "byteOffset", 0), integer(value, "byteLength", 0), integer(value, "byteStride", 0)
         );
      }

      return result;
   }

   /**
    * A missing bufferView becomes -1, which view() rejects only when the accessor is read. The
    * type string is turned into a component count here, so an unknown type throws even for an
    * accessor that is never used.
    */
   private static DjControllerAnimatedModel.Accessor[] parseAccessors(JsonArray json) {
      DjControllerAnimatedModel.Accessor[] result = new DjControllerAnimatedModel.Accessor[json.size()];

      for (int i = 0; i < result.length; i++) {
         JsonObject value = json.get(i).getAsJsonObject();
         result[i] = new DjControllerAnimatedModel.Accessor(
            integer(value, "bufferView", -1),
            integer(value, "byteOffset", 0),
            integer(value, "componentType", 0),
            integer(value, "count", 0),
            components(string(value, "type", "SCALAR"))
         );
      }

      return result;
   }

   /**
    * Nodes without TRS arrays get identity values: zero translation, the quaternion (0,0,0,1) in
    * x,y,z,w order, and unit scale. Arrays that are present must have exactly 3, 4 and 3 entries.
    */
   private static DjControllerAnimatedModel.Node[] parseNodes(JsonArray json) {
      DjControllerAnimatedModel.Node[] result = new DjControllerAnimatedModel.Node[json.size()];

      for (int i = 0; i < result.length; i++) {
         JsonObject value = json.get(i).getAsJsonObject();
         float[] translation = optionalFloatArray(value, "translation", 3, 0.0F, 0.0F, 0.0F);
         float[] rotation = optionalFloatArray(value, "rotation", 4, 0.0F, 0.0F, 0.0F, 1.0F);
         float[] scale = optionalFloatArray(value, "scale", 3, 1.0F, 1.0F, 1.0F);
         // A node without "children" is a leaf, so markSubtree and flattenSubtree stop there.
         int[] children = value.has("children") ? intArray(value.getAsJsonArray("children")) : new int[0];
         result[i] = new DjControllerAnimatedModel.Node(
            i,
            string(value, "name", "node_" + i),
            integer(value, "mesh", -1),
            children,
            translation[0],
            translation[1],
            translation[2],
            rotation[0],
            rotation[1],
            rotation[2],
            rotation[3],
            scale[0],
            scale[1],
            scale[2]
         );
      }

      return result;
   }

   /**
    * Depth-first and recursive. The marked check makes a node reached twice, through shared
    * children or a cycle, get visited once, so recursion ends. Indices outside the node array are
    * skipped without error.
    */
   private static void markSubtree(DjControllerAnimatedModel.Node[] nodes, boolean[] marked, int nodeIndex) {
      if (nodeIndex >= 0 && nodeIndex < nodes.length && !marked[nodeIndex]) {
         marked[nodeIndex] = true;

         for (int child : nodes[nodeIndex].children) {
            markSubtree(nodes, marked, child);
         }
      }
   }

   /**
    * doubleSided is false unless the key is present and holds true; names default to "material_"
    * plus the index.
    */
   private static DjControllerAnimatedModel.Material[] parseMaterials(JsonArray json) {
      DjControllerAnimatedModel.Material[] result = new DjControllerAnimatedModel.Material[json.size()];

      for (int i = 0; i < result.length; i++) {
         JsonObject value = json.get(i).getAsJsonObject();
         result[i] = new DjControllerAnimatedModel.Material(
            string(value, "name", "material_" + i), value.has("doubleSided") && value.get("doubleSided").getAsBoolean()
         );
      }

      return result;
   }

   /**
    * usedMeshes has the same length as json, because decode sized it from the same array. Each
    * primitive needs FLOAT VEC3 POSITION and NORMAL accessors and an index accessor; a missing
    * attribute or index key gives -1, which BinaryReader.accessor rejects.
    */
   private static DjControllerAnimatedModel.Mesh[] parseMeshes(JsonArray json, boolean[] usedMeshes, DjControllerAnimatedModel.BinaryReader reader) {
      DjControllerAnimatedModel.Mesh[] result = new DjControllerAnimatedModel.Mesh[json.size()];

      for (int i = 0; i < result.length; i++) {
         if (usedMeshes[i]) {
            JsonObject value = json.get(i).getAsJsonObject();
            JsonArray primitivesJson = array(value, "primitives");
            DjControllerAnimatedModel.Primitive[] primitives = new DjControllerAnimatedModel.Primitive[primitivesJson.size()];

            for (int p = 0; p < primitives.length; p++) {
               JsonObject primitive = primitivesJson.get(p).getAsJsonObject();
               int mode = integer(primitive, "mode", TRIANGLES);
               if (mode != TRIANGLES) {
                  throw new IllegalArgumentException("DJ mesh only supports TRIANGLES, found mode " + mode);
               }

               JsonObject attributes = object(primitive, "attributes");
               float[] positions = reader.floats(integer(attributes, "POSITION", -1), 3);
               float[] normals = reader.floats(integer(attributes, "NORMAL", -1), 3);
               int[] indices = reader.indices(integer(primitive, "indices", -1));
               // Both arrays hold three floats per vertex, so equal lengths mean equal vertex
               // counts; for example 24 vertices give 72 floats in each.
               if (positions.length != normals.length) {
                  throw new IllegalArgumentException("POSITION/NORMAL size mismatch in mesh " + i);
               }

               // The data is a plain triangle list, so 36 indices form 12 triangles; 37 would
               // throw.
               if (indices.length % 3 != 0) {
                  throw new IllegalArgumentException("Triangle index count is not divisible by three in mesh " + i);
               }

               // Primitives without "material" use material 0.
               int material = integer(primitive, "material", 0);
               primitives[p] = new DjControllerAnimatedModel.Primitive(positions, normals, indices, material);
            }

            result[i] = new DjControllerAnimatedModel.Mesh(string(value, "name", "mesh_" + i), primitives);
         }
      }

      return result;
   }

   /**
    * The first pass checks every root and marks them all, so flattenSubtree can detect a root
    * nested inside another root's subtree. The second pass bakes one AnimatedPart per root, in the
    * same order as roots.
    */
   private static DjControllerAnimatedModel.AnimatedPart[] compileAnimatedParts(
      DjControllerAnimatedModel.Node[] nodes,
      DjControllerAnimatedModel.Mesh[] meshes,
      int[] roots,
      int leftPlatter,
      int rightPlatter,
      DjControllerAnimatedModel.AnimationClip offClip
   ) {
      boolean[] rootNodes = new boolean[nodes.length];

      for (int root : roots) {
         if (root < 0 || root >= nodes.length || nodes[root] == null) {
            throw new IllegalArgumentException("Invalid animated DJ root " + root);
         }

         rootNodes[root] = true;
      }

      DjControllerAnimatedModel.AnimatedPart[] parts = new DjControllerAnimatedModel.AnimatedPart[roots.length];

      for (int i = 0; i < roots.length; i++) {
         int rootIndex = roots[i];
         DjControllerAnimatedModel.Node root = nodes[rootIndex];
         // LinkedHashMap keeps batches in the order their materials first appear during the
         // traversal, which fixes the order of the part's compiled primitives.
         Map<Integer, DjControllerAnimatedModel.CompiledPrimitiveBuilder> batches = new LinkedHashMap<>();
         // Starts from an identity matrix with applyNodeTransform false, so the root's own TRS is
         // not baked in. The geometry stays in the root's local space, and the root's pose is
         // applied at render time from the Node or the off pose.
         flattenSubtree(nodes, meshes, rootNodes, rootIndex, rootIndex, new Matrix4f(), false, batches);
         DjControllerAnimatedModel.CompiledPrimitive[] primitives = new DjControllerAnimatedModel.CompiledPrimitive[batches.size()];
         int primitiveIndex = 0;

         for (DjControllerAnimatedModel.CompiledPrimitiveBuilder builder : batches.values()) {
            primitives[primitiveIndex++] = builder.build();
         }

         // The off pose starts from the rest TRS. Sampling at durationSeconds with loop false
         // clamps to the clip's last key. A path with no channel returns false and leaves the rest
         // value untouched.
         float[] offTranslation = new float[]{root.tx, root.ty, root.tz};
         Quaternionf offRotation = new Quaternionf(root.qx, root.qy, root.qz, root.qw);
         float[] offScale = new float[]{root.sx, root.sy, root.sz};
         if (offClip != null) {
            offClip.sampleTranslation(rootIndex, offClip.durationSeconds, false, offTranslation);
            offClip.sampleRotation(rootIndex, offClip.durationSeconds, false, offRotation);
            offClip.sampleScale(rootIndex, offClip.durationSeconds, false, offScale);
         }

         parts[i] = new DjControllerAnimatedModel.AnimatedPart(
            root,
            rootIndex == leftPlatter || rootIndex == rightPlatter,
            primitives,
            offTranslation[0],
            offTranslation[1],
            offTranslation[2],
            offRotation.x,
            offRotation.y,
            offRotation.z,
            offRotation.w,
            offScale[0],
            offScale[1],
            offScale[2]
         );
      }

      return parts;
   }

   /**
    * Each node's transform is parentTransform times its own translate, rotate and scale, with JOML
    * applying them in that order, and descendants inherit the result. The root call skips its own
    * TRS, and every deeper call applies it. Matching primitives are appended to the builder for
    * their material.
    */
   private static void flattenSubtree(
      DjControllerAnimatedModel.Node[] nodes,
      DjControllerAnimatedModel.Mesh[] meshes,
      boolean[] rootNodes,
      int owningRoot,
      int nodeIndex,
      Matrix4f parentTransform,
      boolean applyNodeTransform,
      Map<Integer, DjControllerAnimatedModel.CompiledPrimitiveBuilder> batches
   ) {
      // Reached when a child index points at a node that was not kept; subtree marking normally
      // keeps every child of a kept node.
      DjControllerAnimatedModel.Node node = nodes[nodeIndex];
      if (node == null) {
         throw new IllegalArgumentException("Animated DJ subtree references absent node " + nodeIndex);
      }

      // applyNodeTransform is true only below the starting root, so meeting another marked root
      // there means two roots would claim the same geometry.
      if (applyNodeTransform && rootNodes[nodeIndex]) {
         throw new IllegalArgumentException("Animated DJ roots overlap at nodes " + owningRoot + " and " + nodeIndex);
      }

      // Example: parent identity, node translation (1,0,0) and scale 2 map local point (1,0,0) to
      // (3,0,0). Scale is applied first, then translation.
      Matrix4f transform = parentTransform;
      if (applyNodeTransform) {
         transform = new Matrix4f(parentTransform)
            .translate(node.tx, node.ty, node.tz)
            .rotate(new Quaternionf(node.qx, node.qy, node.qz, node.qw))
            .scale(node.sx, node.sy, node.sz);
      }

      if (node.meshIndex >= 0) {
         DjControllerAnimatedModel.Mesh mesh = node.meshIndex < meshes.length ? meshes[node.meshIndex] : null;
         if (mesh == null) {
            throw new IllegalArgumentException("Animated DJ node " + nodeIndex + " references unavailable mesh " + node.meshIndex);
         }

         // Normals use the inverse transpose of the upper 3x3 so they stay perpendicular to
         // surfaces under non-uniform scale. With scale (2,1,1), normal (1,1,0) becomes (0.5,1,0)
         // before the builder normalizes it.
         Matrix3f normalTransform = new Matrix3f(transform).invert().transpose();

         for (DjControllerAnimatedModel.Primitive primitive : mesh.primitives) {
            // Builders are keyed by material index, so primitives sharing a material merge into
            // one batch even when they come from different nodes or meshes.
            batches.computeIfAbsent(primitive.materialIndex, DjControllerAnimatedModel.CompiledPrimitiveBuilder::new)
               .append(primitive, transform, normalTransform);
         }
      }

      // Children receive the accumulated matrix and always apply their own TRS.
      for (int child : node.children) {
         flattenSubtree(nodes, meshes, rootNodes, owningRoot, child, transform, true, batches);
      }
   }

   /**
    * For each DjControllerVariant, reads the palette named by the lowercased enum name, for
    * example ORIGINAL as "original". A missing palette throws through object(). Each material
    * needs a four-value base colour and a three-value emissive colour.
    */
   private static EnumMap<DjControllerVariant, DjControllerAnimatedModel.Palette> parsePalettes(JsonObject json, int materialCount) {
      EnumMap<DjControllerVariant, DjControllerAnimatedModel.Palette> result = new EnumMap<>(DjControllerVariant.class);

      for (DjControllerVariant variant : DjControllerVariant.values()) {
         String key = variant == DjControllerVariant.ORIGINAL ? "original" : variant.name().toLowerCase(Locale.ROOT);
         JsonObject paletteJson = object(json, key);
         JsonArray bases = array(paletteJson, "baseColorFactors");
         JsonArray emissives = array(paletteJson, "emissiveFactors");
         if (bases.size() != materialCount || emissives.size() != materialCount) {
            throw new IllegalArgumentException("Palette " + key + " does not match material count");
         }

         // Flattened material-major: material 2's base colour fills base[8..11] and its emissive
         // colour emissive[6..8].
         float[] base = new float[materialCount * 4];
         float[] emissive = new float[materialCount * 3];

         for (int i = 0; i < materialCount; i++) {
            float[] baseValue = floatArray(bases.get(i).getAsJsonArray(), 4);
            float[] emissiveValue = floatArray(emissives.get(i).getAsJsonArray(), 3);
            System.arraycopy(baseValue, 0, base, i * 4, 4);
            System.arraycopy(emissiveValue, 0, emissive, i * 3, 3);
         }

         result.put(variant, new DjControllerAnimatedModel.Palette(base, emissive));
      }

      return result;
   }

   /**
    * Builds one AnimationClip per entry. Channels refer to samplers by index; each sampler's input
    * accessor gives key times as FLOAT SCALAR, and its output gives values with the path's
    * component count. A later channel for the same node and path replaces an earlier one.
    */
   private static Map<String, DjControllerAnimatedModel.AnimationClip> parseAnimations(
      JsonArray json, int nodeCount, DjControllerAnimatedModel.BinaryReader reader
   ) {
      Map<String, DjControllerAnimatedModel.AnimationClip> result = new HashMap<>();

      for (JsonElement element : json) {
         JsonObject clipJson = element.getAsJsonObject();
         String name = string(clipJson, "name", "");
         // The duration comes from the manifest rather than from the key times;
         // AnimationClip.normalize clamps and wraps against it.
         float duration = decimal(clipJson, "durationSeconds", 0.0F);
         JsonArray samplers = array(clipJson, "samplers");
         DjControllerAnimatedModel.AnimationClip clip = new DjControllerAnimatedModel.AnimationClip(name, duration, nodeCount);

         for (JsonElement channelElement : array(clipJson, "channels")) {
            JsonObject channelJson = channelElement.getAsJsonObject();
            int samplerIndex = integer(channelJson, "sampler", -1);
            int nodeIndex = integer(channelJson, "node", -1);
            String pathName = string(channelJson, "path", "");
            // Both indices must be in range, so channels with a missing sampler or node key (-1)
            // are rejected.
            if (samplerIndex < 0 || samplerIndex >= samplers.size() || nodeIndex < 0 || nodeIndex >= nodeCount) {
               throw new IllegalArgumentException("Invalid animation channel in " + name);
            }

            JsonObject sampler = samplers.get(samplerIndex).getAsJsonObject();
            // Samplers without "interpolation" are taken as LINEAR; any other mode throws, since
            // Channel only interpolates linearly or by slerp.
            String interpolation = string(sampler, "interpolation", "LINEAR");
            if (!"LINEAR".equals(interpolation)) {
               throw new IllegalArgumentException("Only LINEAR interpolation is supported, found " + interpolation + " in " + name);
            }

            DjControllerAnimatedModel.Path path = DjControllerAnimatedModel.Path.fromJson(pathName);
            float[] times = reader.floats(integer(sampler, "input", -1), 1);
            float[] values = reader.floats(integer(sampler, "output", -1), path.components);
            // Output must hold one value group per key: 10 rotation keys need 40 floats, and 10
            // translation keys need 30.
            if (values.length != times.length * path.components) {
               throw new IllegalArgumentException("Animation output size mismatch in " + name);
            }

            clip.set(nodeIndex, path, new DjControllerAnimatedModel.Channel(times, values, path.components));
         }

         result.put(name, clip);
      }

      return result;
   }

   /**
    * Maps an accessor type name to its per-element component count.
    */
   private static int components(String type) {
      return switch (type) {
         case "SCALAR" -> 1;
         case "VEC2" -> 2;
         case "VEC3" -> 3;
         case "VEC4" -> 4;
         default -> throw new IllegalArgumentException("Unsupported accessor type " + type);
      };
   }

   /**
    * HexFormat.of() produces lowercase hex. Every Java platform must provide SHA-256, so the catch
    * branch only rewraps the checked exception.
    */
   private static String sha256(byte[] value) {
      try {
         return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
      } catch (NoSuchAlgorithmException exception) {
         throw new IllegalStateException("SHA-256 is unavailable", exception);
      }
   }

   /**
    * Throws when the key is absent or holds a non-object, naming the key in the message.
    */
   private static JsonObject object(JsonObject object, String name) {
      JsonElement value = object.get(name);
      if (value != null && value.isJsonObject()) {
         return value.getAsJsonObject();
      } else {
         throw new IllegalArgumentException("Missing object '" + name + "'");
      }
   }

   /**
    * Same contract as object() for arrays; empty arrays are accepted.
    */
   private static JsonArray array(JsonObject object, String name) {
      JsonElement value = object.get(name);
      if (value != null && value.isJsonArray()) {
         return value.getAsJsonArray();
      } else {
         throw new IllegalArgumentException("Missing array '" + name + "'");
      }
   }

   /**
    * Only an absent key yields the fallback. A present value is converted by Gson, and a value of
    * the wrong JSON kind throws from the Gson getter.
    */
   private static String string(JsonObject object, String name, String fallback) {
      JsonElement value = object.get(name);
      return value == null ? fallback : value.getAsString();
   }

   private static int integer(JsonObject object, String name, int fallback) {
      JsonElement value = object.get(name);
      return value == null ? fallback : value.getAsInt();
   }

   private static float decimal(JsonObject object, String name, float fallback) {
      JsonElement value = object.get(name);
      return value == null ? fallback : value.getAsFloat();
   }

   /**
    * Each element is converted with getAsInt, so non-numeric entries throw from Gson.
    */
   private static int[] intArray(JsonArray json) {
      int[] values = new int[json.size()];

      for (int i = 0; i < values.length; i++) {
         values[i] = json.get(i).getAsInt();
      }

      return values;
   }

   /**
    * The size must match exactly; a translation with 2 or 4 numbers throws, with no padding or
    * truncation.
    */
   private static float[] floatArray(JsonArray json, int expectedComponents) {
      if (json.size() != expectedComponents) {
         throw new IllegalArgumentException("Expected " + expectedComponents + " values, found " + json.size());
      } else {
         float[] values = new float[expectedComponents];

         for (int i = 0; i < values.length; i++) {
            values[i] = json.get(i).getAsFloat();
         }

         return values;
      }
   }

   /**
    * The varargs fallback is a new array at each call site invocation, so returned defaults are
    * not shared between nodes.
    */
   private static float[] optionalFloatArray(JsonObject object, String name, int expectedComponents, float... fallback) {
      return object.has(name) ? floatArray(object.getAsJsonArray(name), expectedComponents) : fallback;
   }

   /**
    * True for EMPTY and for any decoded model whose manifest lists no animated roots.
    */
   public boolean isEmpty() {
      return this.animatedRoots.length == 0;
   }

   /**
    * Returns null both for out-of-range indices and for nodes dropped because no animated root
    * reaches them.
    */
   public DjControllerAnimatedModel.Node node(int index) {
      return index >= 0 && index < this.nodes.length ? this.nodes[index] : null;
   }

   /**
    * Returns null for out-of-range indices and for meshes no kept node uses.
    */
   public DjControllerAnimatedModel.Mesh mesh(int index) {
      return index >= 0 && index < this.meshes.length ? this.meshes[index] : null;
   }

   public DjControllerAnimatedModel.Material material(int index) {
      return index >= 0 && index < this.materials.length ? this.materials[index] : null;
   }

   /**
    * Falls back to ORIGINAL when a variant has no entry. For EMPTY both lookups miss, so the
    * result is null.
    */
   public DjControllerAnimatedModel.Palette palette(DjControllerVariant variant) {
      DjControllerAnimatedModel.Palette palette = this.palettes.get(variant);
      return palette != null ? palette : this.palettes.get(DjControllerVariant.ORIGINAL);
   }

   /**
    * Returns null when no clip of that name was decoded.
    */
   public DjControllerAnimatedModel.AnimationClip animation(String name) {
      return this.animations.get(name);
   }

   public int[] animatedRoots() {
      return this.animatedRoots;
   }

   public DjControllerAnimatedModel.AnimatedPart[] animatedParts() {
      return this.animatedParts;
   }

   /**
    * Compares against the semantic platter indices, not against animatedParts flags, so it answers
    * for any node index.
    */
   public boolean isPlatter(int nodeIndex) {
      return nodeIndex == this.leftPlatterNode || nodeIndex == this.rightPlatterNode;
   }

   /**
    * The coordinate-transform getters below return the manifest values or their defaults: scale 1,
    * rotation 0 and zero translation.
    */
   public float modelScale() {
      return this.modelScale;
   }

   public float rotationYDegrees() {
      return this.rotationYDegrees;
   }

   public float translateX() {
      return this.translateX;
   }

   public float translateY() {
      return this.translateY;
   }

   public float translateZ() {
      return this.translateZ;
   }

   /**
    * One rigid animated piece: its root Node with the rest TRS, geometry baked into the root's
    * local space, and the root pose at the end of the "stagebox_off" clip.
    */
   public static final class AnimatedPart {
      public final DjControllerAnimatedModel.Node root;
      public final boolean platter;
      public final DjControllerAnimatedModel.CompiledPrimitive[] primitives;
      /**
       * Off-pose translation, quaternion (x,y,z,w) and scale, copied from the rest pose wherever
       * the off clip has no channel for the root.
       */
      public final float offTx;
      public final float offTy;
      public final float offTz;
      public final float offQx;
      public final float offQy;
      public final float offQz;
      public final float offQw;
      public final float offSx;
      public final float offSy;
      public final float offSz;

      private AnimatedPart(
         DjControllerAnimatedModel.Node root,
         boolean platter,
         DjControllerAnimatedModel.CompiledPrimitive[] primitives,
         float offTx,
         float offTy,
         float offTz,
         float offQx,
         float offQy,
         float offQz,
         float offQw,
         float offSx,
         float offSy,
         float offSz
      ) {
         this.root = root;
         this.platter = platter;
         this.primitives = primitives;
         this.offTx = offTx;
         this.offTy = offTy;
         this.offTz = offTz;
         this.offQx = offQx;
         this.offQy = offQy;
         this.offQz = offQz;
         this.offQw = offQw;
         this.offSx = offSx;
         this.offSy = offSy;
         this.offSz = offSz;
      }
   }

   /**
    * Holds up to one channel per node for each of translation, rotation and scale. A null slot
    * means the clip does not animate that property of that node.
    */
   public static final class AnimationClip {
      public final String name;
      public final float durationSeconds;
      private final DjControllerAnimatedModel.Channel[] translations;
      private final DjControllerAnimatedModel.Channel[] rotations;
      private final DjControllerAnimatedModel.Channel[] scales;

      private AnimationClip(String name, float durationSeconds, int nodeCount) {
         this.name = name;
         this.durationSeconds = durationSeconds;
         this.translations = new DjControllerAnimatedModel.Channel[nodeCount];
         this.rotations = new DjControllerAnimatedModel.Channel[nodeCount];
         this.scales = new DjControllerAnimatedModel.Channel[nodeCount];
      }

      /**
       * Path has exactly three constants, so each one lands in its own array slot.
       */
      private void set(int node, DjControllerAnimatedModel.Path path, DjControllerAnimatedModel.Channel channel) {
         switch (path) {
            case TRANSLATION:
               this.translations[node] = channel;
               break;
            case ROTATION:
               this.rotations[node] = channel;
               break;
            case SCALE:
               this.scales[node] = channel;
         }
      }

      /**
       * Returns false without writing target when the node is out of range or not animated, so the
       * caller keeps whatever target already held.
       */
      public boolean sampleTranslation(int node, float timeSeconds, boolean loop, float[] target) {
         DjControllerAnimatedModel.Channel channel = node >= 0 && node < this.translations.length ? this.translations[node] : null;
         return channel != null && channel.sampleVector(this.normalize(timeSeconds, loop), target);
      }

      public boolean sampleScale(int node, float timeSeconds, boolean loop, float[] target) {
         DjControllerAnimatedModel.Channel channel = node >= 0 && node < this.scales.length ? this.scales[node] : null;
         return channel != null && channel.sampleVector(this.normalize(timeSeconds, loop), target);
      }

      public boolean sampleRotation(int node, float timeSeconds, boolean loop, Quaternionf target) {
         DjControllerAnimatedModel.Channel channel = node >= 0 && node < this.rotations.length ? this.rotations[node] : null;
         return channel != null && channel.sampleQuaternion(this.normalize(timeSeconds, loop), target);
      }

      /**
       * Maps a time onto the clip timeline. Non-finite times and clips with zero or negative
       * duration give 0. Without looping the time is clamped into [0, duration]. With looping, a
       * duration of 2 maps 5 to 1 and -0.5 to 1.5, because Java's % keeps the sign and the
       * negative result is shifted up by one duration.
       */
      private float normalize(float timeSeconds, boolean loop) {
         if (!Float.isFinite(timeSeconds) || this.durationSeconds <= 0.0F) {
            return 0.0F;
         } else if (!loop) {
            return Math.max(0.0F, Math.min(timeSeconds, this.durationSeconds));
         } else {
            float wrapped = timeSeconds % this.durationSeconds;
            return wrapped < 0.0F ? wrapped + this.durationSeconds : wrapped;
         }
      }
   }

   /**
    * Reads typed arrays through accessors and buffer views. It uses absolute little-endian gets,
    * so the buffer position never changes. Decoded arrays are cached by accessor index.
    */
   private static final class BinaryReader {
      private final ByteBuffer binary;
      private final DjControllerAnimatedModel.BufferView[] bufferViews;
      private final DjControllerAnimatedModel.Accessor[] accessors;
      private final float[][] floatCache;
      private final int[][] indexCache;

      private BinaryReader(byte[] binary, DjControllerAnimatedModel.BufferView[] bufferViews, DjControllerAnimatedModel.Accessor[] accessors) {
         this.binary = ByteBuffer.wrap(binary).order(ByteOrder.LITTLE_ENDIAN);
         this.bufferViews = bufferViews;
         this.accessors = accessors;
         this.floatCache = new float[accessors.length][];
         this.indexCache = new int[accessors.length][];
      }

      /**
       * Type and component checks run before the cache lookup, so a cached array is never returned
       * for a request with the wrong shape. A cache hit returns the same array instance, so
       * primitives sharing an accessor also share the array.
       */
      private float[] floats(int accessorIndex, int requiredComponents) {
         DjControllerAnimatedModel.Accessor accessor = this.accessor(accessorIndex);
         if (accessor.componentType != FLOAT || accessor.components != requiredComponents) {
            throw new IllegalArgumentException("Accessor " + accessorIndex + " is not FLOAT VEC" + requiredComponents);
         } else {
            float[] cached = this.floatCache[accessorIndex];
            if (cached != null) {
               return cached;
            } else {
               DjControllerAnimatedModel.BufferView view = this.view(accessor.bufferView);
               int elementSize = requiredComponents * 4;
               // A stride of zero means packed data; for VEC3 each element takes 12 bytes. With an
               // interleaved stride of 24, element k starts 24k bytes after the start.
               int stride = view.byteStride == 0 ? elementSize : view.byteStride;
               this.validateRange(view, accessor.byteOffset, accessor.count, stride, elementSize);
               float[] result = new float[accessor.count * requiredComponents];
               int start = view.byteOffset + accessor.byteOffset;

               for (int element = 0; element < accessor.count; element++) {
                  int source = start + element * stride;
                  int target = element * requiredComponents;

                  for (int component = 0; component < requiredComponents; component++) {
                     result[target + component] = this.binary.getFloat(source + component * 4);
                  }
               }

               this.floatCache[accessorIndex] = result;
               return result;
            }
         }
      }

      /**
       * Widens each unsigned index to int; a short 0xFFFF becomes 65535. UNSIGNED_INT values above
       * Integer.MAX_VALUE throw, because they cannot be stored in a Java int.
       */
      private int[] indices(int accessorIndex) {
         DjControllerAnimatedModel.Accessor accessor = this.accessor(accessorIndex);
         if (accessor.components != 1) {
            throw new IllegalArgumentException("Index accessor " + accessorIndex + " is not SCALAR");
         } else {
            int[] cached = this.indexCache[accessorIndex];
            if (cached != null) {
               return cached;
            } else {
               int componentSize = switch (accessor.componentType) {
                  case UNSIGNED_BYTE -> 1;
                  case UNSIGNED_SHORT -> 2;
                  case UNSIGNED_INT -> 4;
                  default -> throw new IllegalArgumentException("Unsupported index component type " + accessor.componentType);
               };
               DjControllerAnimatedModel.BufferView view = this.view(accessor.bufferView);
               // Packed indices have a stride equal to their width, for example 2 bytes for
               // UNSIGNED_SHORT.
               int stride = view.byteStride == 0 ? componentSize : view.byteStride;
               this.validateRange(view, accessor.byteOffset, accessor.count, stride, componentSize);
               int[] result = new int[accessor.count];
               int start = view.byteOffset + accessor.byteOffset;

               for (int element = 0; element < accessor.count; element++) {
                  int offset = start + element * stride;
                  result[element] = switch (accessor.componentType) {
                     case UNSIGNED_BYTE -> Byte.toUnsignedInt(this.binary.get(offset));
                     case UNSIGNED_SHORT -> Short.toUnsignedInt(this.binary.getShort(offset));
                     case UNSIGNED_INT -> {
                        long value = Integer.toUnsignedLong(this.binary.getInt(offset));
                        if (value > Integer.MAX_VALUE) {
                           throw new IllegalArgumentException("Index exceeds Java int range: " + value);
                        }

                        yield (int)value;
                     }
                     // Unreachable, since the earlier switch already rejected every other
                     // component type.
                     default -> throw new IllegalStateException();
                  };
               }

               this.indexCache[accessorIndex] = result;
               return result;
            }
         }
      }

      private DjControllerAnimatedModel.Accessor accessor(int index) {
         if (index >= 0 && index < this.accessors.length) {
            return this.accessors[index];
         } else {
            throw new IllegalArgumentException("Invalid accessor " + index);
         }
      }

      private DjControllerAnimatedModel.BufferView view(int index) {
         if (index >= 0 && index < this.bufferViews.length) {
            return this.bufferViews[index];
         } else {
            throw new IllegalArgumentException("Invalid buffer view " + index);
         }
      }

      /**
       * The end of the last element is computed in long so large counts or strides cannot overflow
       * int. Example: offset 8, count 3, stride 12 and element size 12 end at 8 + 2*12 + 12 = 44,
       * which must fit in the view's length, and the view offset plus 44 must fit in the buffer. A
       * count of zero checks only the offset.
       */
      private void validateRange(DjControllerAnimatedModel.BufferView view, int accessorOffset, int count, int stride, int elementSize) {
         long relativeEnd = count == 0 ? accessorOffset : accessorOffset + (long)(count - 1) * stride + elementSize;
         long absoluteEnd = view.byteOffset + relativeEnd;
         if (accessorOffset < 0 || relativeEnd > view.byteLength || absoluteEnd > this.binary.capacity()) {
            throw new IllegalArgumentException("Accessor exceeds DJ mesh binary buffer");
         }
      }
   }

   /**
    * Keyframe data for one node property: key times, plus components floats per key. lowerKey's
    * binary search relies on times being non-decreasing.
    */
   private static final class Channel {
      private final float[] times;
      private final float[] values;
      private final int components;

      private Channel(float[] times, float[] values, int components) {
         if (times.length == 0) {
            throw new IllegalArgumentException("Animation channel has no keyframes");
         } else {
            this.times = times;
            this.values = values;
            this.components = components;
         }
      }

      /**
       * Linear interpolation between the bracketing keys. With times [0,1], values (0,0,0) and
       * (2,4,6), and time 0.25, the result is (0.5,1,1.5). Past either end, lower and upper are
       * the same key and the amount is 0, so the end value is held.
       */
      private boolean sampleVector(float time, float[] target) {
         int lower = this.lowerKey(time);
         int upper = Math.min(lower + 1, this.times.length - 1);
         float amount = this.interpolationAmount(lower, upper, time);
         int lowerOffset = lower * this.components;
         int upperOffset = upper * this.components;

         for (int i = 0; i < this.components; i++) {
            float first = this.values[lowerOffset + i];
            target[i] = first + (this.values[upperOffset + i] - first) * amount;
         }

         return true;
      }

      /**
       * Spherical interpolation between the bracketing quaternions; the result is normalized so
       * rounding cannot leave a scaled rotation.
       */
      private boolean sampleQuaternion(float time, Quaternionf target) {
         int lower = this.lowerKey(time);
         int upper = Math.min(lower + 1, this.times.length - 1);
         float amount = this.interpolationAmount(lower, upper, time);
         int firstOffset = lower * 4;
         int secondOffset = upper * 4;
         float ax = this.values[firstOffset];
         float ay = this.values[firstOffset + 1];
         float az = this.values[firstOffset + 2];
         float aw = this.values[firstOffset + 3];
         float bx = this.values[secondOffset];
         float by = this.values[secondOffset + 1];
         float bz = this.values[secondOffset + 2];
         float bw = this.values[secondOffset + 3];
         float dot = ax * bx + ay * by + az * bz + aw * bw;
         // q and -q give the same rotation; flipping b when the dot product is negative makes the
         // blend take the shorter arc.
         if (dot < 0.0F) {
            dot = -dot;
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
         }

         // Rounding can push the dot product just past 1, which would make acos return NaN.
         dot = Math.max(-1.0F, Math.min(1.0F, dot));
         float firstWeight;
         float secondWeight;
         // Nearly parallel quaternions make the sine tiny, so plain linear weights replace the
         // slerp division.
         if (dot > 0.9995F) {
            firstWeight = 1.0F - amount;
            secondWeight = amount;
         } else {
            double angle = Math.acos(dot);
            double sine = Math.sin(angle);
            firstWeight = (float)(Math.sin((1.0F - amount) * angle) / sine);
            secondWeight = (float)(Math.sin(amount * angle) / sine);
         }

         target.set(
               ax * firstWeight + bx * secondWeight,
               ay * firstWeight + by * secondWeight,
               az * firstWeight + bz * secondWeight,
               aw * firstWeight + bw * secondWeight
            )
            .normalize();
         return true;
      }

      /**
       * Returns the last key whose time is at or before the given time. With times [0,0.5,1,2] and
       * time 1.2, the search moves low from 0 to 1 to 2 and stops once high is 3, giving key 2.
       */
      private int lowerKey(float time) {
         if (time <= this.times[0]) {
            return 0;
         } else {
            int last = this.times.length - 1;
            if (time >= this.times[last]) {
               return last;
            } else {
               int low = 0;
               int high = last;

               while (low + 1 < high) {
                  int middle = (low + high) >>> 1;
                  if (this.times[middle] <= time) {
                     low = middle;
                  } else {
                     high = middle;
                  }
               }

               return low;
            }
         }
      }

      /**
       * Fraction of the way from the lower to the upper key. Equal key times give a zero span and
       * return 0 instead of dividing by zero.
       */
      private float interpolationAmount(int lower, int upper, float time) {
         if (lower == upper) {
            return 0.0F;
         } else {
            float span = this.times[upper] - this.times[lower];
            return span <= 0.0F ? 0.0F : (time - this.times[lower]) / span;
         }
      }
   }

   /**
    * components is the per-element count derived from the accessor's type string, not a byte size.
    */
   private record Accessor(int bufferView, int byteOffset, int componentType, int count, int components) {
   }

   /**
    * A de-indexed triangle list: each consecutive 9 floats in positions form one triangle, and
    * normals run parallel to positions.
    */
   public static final class CompiledPrimitive {
      public final float[] positions;
      public final float[] normals;
      public final int materialIndex;

      private CompiledPrimitive(float[] positions, float[] normals, int materialIndex) {
         this.positions = positions;
         this.normals = normals;
         this.materialIndex = materialIndex;
      }
   }

   /**
    * Accumulates transformed vertices for one material. positions and normals always grow
    * together, so they share size and capacity.
    */
   private static final class CompiledPrimitiveBuilder {
      private final int materialIndex;
      /**
       * Room for 96 vertices, or 32 triangles, before the first growth.
       */
      private float[] positions = new float[288];
      private float[] normals = new float[288];
      private int size;
      private final Vector3f positionScratch = new Vector3f();
      private final Vector3f normalScratch = new Vector3f();

      private CompiledPrimitiveBuilder(int materialIndex) {
         this.materialIndex = materialIndex;
      }

      /**
       * Expands the index list into one vertex per index, so a vertex shared by several triangles
       * is copied each time. Index 5 reads floats 15 to 17 of the source positions and normals.
       */
      private void append(DjControllerAnimatedModel.Primitive source, Matrix4f transform, Matrix3f normalTransform) {
         for (int index : source.indices) {
            int sourceOffset = index * 3;
            transform.transformPosition(
               source.positions[sourceOffset], source.positions[sourceOffset + 1], source.positions[sourceOffset + 2], this.positionScratch
            );
            // The normal is re-normalized because the normal matrix may change its length under
            // scaling.
            normalTransform.transform(source.normals[sourceOffset], source.normals[sourceOffset + 1], source.normals[sourceOffset + 2], this.normalScratch)
               .normalize();
            this.ensureCapacity(this.size + 3);
            this.positions[this.size] = this.positionScratch.x;
            this.positions[this.size + 1] = this.positionScratch.y;
            this.positions[this.size + 2] = this.positionScratch.z;
            this.normals[this.size] = this.normalScratch.x;
            this.normals[this.size + 1] = this.normalScratch.y;
            this.normals[this.size + 2] = this.normalScratch.z;
            this.size += 3;
         }
      }

      /**
       * Grows to at least double the current length: 288 slots holding 288 floats that need 291
       * become 576.
       */
      private void ensureCapacity(int required) {
         if (required > this.positions.length) {
            int capacity = Math.max(required, this.positions.length * 2);
            this.positions = Arrays.copyOf(this.positions, capacity);
            this.normals = Arrays.copyOf(this.normals, capacity);
         }
      }

      /**
       * Trims both arrays to the filled size so the compiled primitive holds no unused tail.
       */
      private DjControllerAnimatedModel.CompiledPrimitive build() {
         return new DjControllerAnimatedModel.CompiledPrimitive(
            Arrays.copyOf(this.positions, this.size), Arrays.copyOf(this.normals, this.size), this.materialIndex
         );
      }
   }

   /**
    * Animated node properties and how many floats one key holds: rotation is a quaternion in
    * x,y,z,w order.
    */
   private static enum Path {
      TRANSLATION(3),
      ROTATION(4),
      SCALE(3);

      private final int components;

      private Path(int components) {
         this.components = components;
      }

      /**
       * Accepts only the lowercase names used in channel "path" values; anything else throws.
       */
      private static DjControllerAnimatedModel.Path fromJson(String name) {
         return switch (name) {
            case "translation" -> TRANSLATION;
            case "rotation" -> ROTATION;
            case "scale" -> SCALE;
            default -> throw new IllegalArgumentException("Unsupported animation path " + name);
         };
      }
   }

   public static final class Material {
      public final String name;
      public final boolean doubleSided;

      private Material(String name, boolean doubleSided) {
         this.name = name;
         this.doubleSided = doubleSided;
      }
   }

   public static final class Mesh {
      public final String name;
      public final DjControllerAnimatedModel.Primitive[] primitives;

      private Mesh(String name, DjControllerAnimatedModel.Primitive[] primitives) {
         this.name = name;
         this.primitives = primitives;
      }
   }

   /**
    * A scene node as parsed: index is its position in the manifest's node list, and its TRS values
    * are local to its parent.
    */
   public static final class Node {
      public final int index;
      public final String name;
      public final int meshIndex;
      public final int[] children;
      public final float tx;
      public final float ty;
      public final float tz;
      public final float qx;
      public final float qy;
      public final float qz;
      public final float qw;
      public final float sx;
      public final float sy;
      public final float sz;

      private Node(
         int index,
         String name,
         int meshIndex,
         int[] children,
         float tx,
         float ty,
         float tz,
         float qx,
         float qy,
         float qz,
         float qw,
         float sx,
         float sy,
         float sz
      ) {
         this.index = index;
         this.name = name;
         this.meshIndex = meshIndex;
         this.children = children;
         this.tx = tx;
         this.ty = ty;
         this.tz = tz;
         this.qx = qx;
         this.qy = qy;
         this.qz = qz;
         this.qw = qw;
         this.sx = sx;
         this.sy = sy;
         this.sz = sz;
      }
   }

   /**
    * Per-material colours quantized to 0 to 255, plus a flag saying whether the material glows.
    * Getters index by material number.
    */
   public static final class Palette {
      private final int[] rgba;
      private final boolean[] emissive;

      private Palette(float[] baseRgba, float[] emissiveRgb) {
         // The material count is inferred from the base array length; parsePalettes has already
         // sized it as four floats per material.
         int materialCount = baseRgba.length / 4;
         this.rgba = new int[materialCount * 4];
         this.emissive = new boolean[materialCount];

         for (int material = 0; material < materialCount; material++) {
            int rgbaIndex = material * 4;
            this.rgba[rgbaIndex] = colorChannel(baseRgba[rgbaIndex]);
            this.rgba[rgbaIndex + 1] = colorChannel(baseRgba[rgbaIndex + 1]);
            this.rgba[rgbaIndex + 2] = colorChannel(baseRgba[rgbaIndex + 2]);
            this.rgba[rgbaIndex + 3] = colorChannel(baseRgba[rgbaIndex + 3]);
            int emissiveIndex = material * 3;
            // A material counts as emissive when any emissive channel is above a small threshold;
            // (0,0,0.5) is emissive and (0,0,0) is not.
            this.emissive[material] = emissiveRgb[emissiveIndex] > 0.0001F
               || emissiveRgb[emissiveIndex + 1] > 0.0001F
               || emissiveRgb[emissiveIndex + 2] > 0.0001F;
         }
      }

      /**
       * Scales a 0 to 1 factor to a byte range with rounding and clamping: 0.5 becomes 128, 1.2
       * clamps to 255, and -0.1 clamps to 0.
       */
      private static int colorChannel(float value) {
         return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
      }

      public int red(int material) {
         return this.rgba[material * 4];
      }

      public int green(int material) {
         return this.rgba[material * 4 + 1];
      }

      public int blue(int material) {
         return this.rgba[material * 4 + 2];
      }

      public int alpha(int material) {
         return this.rgba[material * 4 + 3];
      }

      public boolean isEmissive(int material) {
         return this.emissive[material];
      }
   }

   /**
    * Source mesh data: three floats per vertex in positions and normals, indices taken three at a
    * time as triangles, and the material index used for batching.
    */
   public static final class Primitive {
      public final float[] positions;
      public final float[] normals;
      public final int[] indices;
      public final int materialIndex;

      private Primitive(float[] positions, float[] normals, int[] indices, int materialIndex) {
         this.positions = positions;
         this.normals = normals;
         this.indices = indices;
         this.materialIndex = materialIndex;
      }
   }

   /**
    * byteStride 0 stands for tightly packed elements; BinaryReader substitutes the element size.
    */
   private record BufferView(int byteOffset, int byteLength, int byteStride) {
   }
}
