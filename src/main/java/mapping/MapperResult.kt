package mapping

// What a mapper produces; the adapter passes on only values of this type.
interface MapperResult
