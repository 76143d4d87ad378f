package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// The switching instructions of an outage work order.
public class MobileSwitchingInstructions {

    public List<MobileSwitchingInstruction> instructions = new ArrayList<>();

    public List<MobileSwitchingInstruction> getInstructions() {
        return instructions;
    }
}
