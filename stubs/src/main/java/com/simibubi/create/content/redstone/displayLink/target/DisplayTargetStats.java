// Stand-in for Create's DisplayTargetStats (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.displayLink.target;

import com.simibubi.create.api.behaviour.display.DisplayTarget;

public record DisplayTargetStats(int maxRows, int maxColumns, DisplayTarget type) {
}
