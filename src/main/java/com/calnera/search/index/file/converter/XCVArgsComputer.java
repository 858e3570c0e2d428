/*
 * Builds the flat argument array sent to the remote XCV converter as alternating keys and values.
 * It starts with a fixed block for assemblies or for representations, then adds the input file
 * path, then extra pairs for each requested convert action. Values come from the global
 * configuration and the per-geometry parameters.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class XCVArgsComputer {
	private static final List<String> CONST_ARGS_REPS = Arrays.asList("mime", "application/3DIndex_CGR", "mode",
			"binary", "plugin.dscvgate.input.try_file_path", "true");

	private static final List<String> CONST_ARGS_ASSEMBLIES = Arrays.asList("mime", "application/3DIndex_Assembly",
			"mode", "binary", "url", "lol.idxasm");

	private static final List<String> MAND_ARGS_KEYS = Arrays.asList("plugin.dscvgate.input.file_path");

	private static final List<String> OCTREE_ARGS_KEYS = Arrays.asList("plugin.dscvgate.octree.maxdepth",
			"plugin.dscvgate.octree.precision", "plugin.dscvgate.octree.v_scale");

	/*
	 * for CGR, it is sag
	 */
	private static final List<String> NAVREP_ARGS_KEYS = Arrays.asList("plugin.dscvgate.navrep.sag");

	private static final List<String> THB_ARGS_KEYS = Arrays.asList("plugin.dscvgate.input.graphic..width",
			"plugin.dscvgate.input.graphic..height");

	/**
	 * Interleaves keys and values, so keys [a, b] with values [1, 2] append a, 1, b, 2; on a size
	 * mismatch it only logs and appends nothing.
	 */
	private static void addArgs(List<Object> builder, List<String> keys, List<Object> values) {
		if (keys.size() != values.size()) {
			FCSSide.log.logger.warn("Invalid input, addArgs will do nothing.");
			return;
		}
		for (int i = 0; i < keys.size() + values.size(); i++) {
			Object toAdd = i % 2 == 0 ? keys.get(i / 2) : values.get(i / 2);
			builder.add(toAdd);
		}
	}

	public static Object[] computeXCVArgs(String correctedFullPath, FCSParams.GlobalConfigForFCSSide global,
			FCSParams.ForGeometries specific, boolean isAsm) {
		List<Object> builder = new ArrayList<Object>();
		// For isAsm false with no actions, the result is mime, application/3DIndex_CGR, mode,
		// binary, plugin.dscvgate.input.try_file_path, true, plugin.dscvgate.input.file_path and
		// then the path.
		builder.addAll(isAsm ? CONST_ARGS_ASSEMBLIES : CONST_ARGS_REPS);
		List<Object> mandValues = Arrays.asList((Object) correctedFullPath);
		addArgs(builder, MAND_ARGS_KEYS, mandValues);
		// Pairs are appended in the set's iteration order, and actions other than NAVREP, OCTREE
		// and TWODTHB add nothing.
		for (AnswerMessageWrapper.ConvertActions action : (Set<AnswerMessageWrapper.ConvertActions>) (Set) specific.actions) {
			switch (action) {
			case NAVREP: {
				List<Object> values = Arrays.asList((Object) global.navrepSag);
				addArgs(builder, NAVREP_ARGS_KEYS, values);
				break;
			}
			case OCTREE: {
				// The third value is the position of vScale in its enum, not the scale itself.
				List<Object> values = Arrays.asList((Object) global.octreeDepth,
						(Object) computePrecision(global, specific), (Object) specific.vScale.ordinal());
				addArgs(builder, OCTREE_ARGS_KEYS, values);
				break;
			}
			case TWODTHB: {
				List<Object> values = Arrays.asList((Object) global.thbsizeX, (Object) global.thbsizeY);
				addArgs(builder, THB_ARGS_KEYS, values);
				break;
			}
			default:
				break;
			}
		}
		return builder.toArray(new Object[builder.size()]);
	}

	private static double computePrecision(FCSParams.GlobalConfigForFCSSide global, FCSParams.ForGeometries specific) {
		// With auto precision on, the precision is the minimum voxel size tied to the geometry's
		// vScale; otherwise the configured octree precision is used.
		return global.isAutoPrecision ? specific.vScale.correspondingMinVoxelSizeInMM
				: global.octreePrecision;
	}
}
