/*
 * Bundles what a routed service needs for both directions: parser suppliers for messages to and
 * from the device, and an object that names a message's case.
 */
package com.alvebex.grpc.router.spi;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.alvebex.grpc.router.OneOfMessageCase;

import java.util.function.Supplier;

@SuppressWarnings("rawtypes")
public record RouterDefinition<T extends Message, F extends Message>(
        Supplier<Parser<T>> toDeviceParserSupplier,
        Supplier<Parser<F>> fromDeviceParserSupplier,
        OneOfMessageCase oneOfMessageCase) {}
