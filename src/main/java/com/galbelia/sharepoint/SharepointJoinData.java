package com.galbelia.sharepoint;

public class SharepointJoinData {
}
