/*
 * Lets Gson read and write an Operation as one JSON string. Reading hands the string's text to
 * Operation.parse, and writing emits the Operation's toString text in its bracketed prefix form.
 */
package com.brabera.campaign.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.brabera.campaign.model.Operation;

import java.lang.reflect.Type;

public class OperationDeserializer implements JsonDeserializer<Operation>, JsonSerializer<Operation> {


    @Override
    public Operation deserialize(JsonElement enc, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A parse failure propagates as OperandException, which Gson does not wrap and which is
        // not a JsonParseException.
        return Operation.parse(enc.getAsString());
    }

    @Override
    public JsonElement serialize(Operation op, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(op.toString());
    }

}
