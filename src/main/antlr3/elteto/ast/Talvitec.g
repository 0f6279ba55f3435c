/*
 * Talvitec model files: the flat XML timed-automata format, whose texts (declarations, parameters,
 * labels and the system part) are in the C-like declaration language.
 *
 * The parser builds the ASTNode trees. An imaginary token with <Node> calls new Node(int) and
 * IMAG<Node>[args] calls new Node(IMAG, args); a real token with <Node> calls new Node(Token).
 */
grammar Talvitec;

options {
	output = AST;
	ASTLabelType = CommonTree;
}

tokens {
	TALVITEC_XML_FILE;
	DECL_LIST;
	SYSTEM_DECL_LIST;
	FUNCTION_LIST;
	VAR_DECL_LIST;
	TYPE_DEF_LIST;
	CHAN_PRIORITY_LIST;
	TEMPLATE_LIST;
	TEMPLATE_INST_LIST;
	LOCATION_LIST;
	BRANCH_POINT_LIST;
	TRANSITION_LIST;
	ATTRIBUTE_LIST;
	PREFIX_LIST;
	VAR_DEF_LIST;
	STMNT_LIST;
	EXPR_LIST;
	PRIORITY_EXPR_LIST;
	PARAM_LIST;
	SELECT_LIST;
	NAIL_LIST;
	ARGUMENT_LIST;
	ARRAY_DECL;
	INITIALISER;
	TEMPLATE;
	NAME_ATTRIBUTES;
	ATTRIBUTE;
	LOCATION;
	LOC_TYPE;
	INVARIANT;
	EXPONENTIAL_RATE;
	RATE;
	BRANCH_POINT;
	INIT;
	LOC_REF;
	TRANSITION;
	SOURCE;
	TARGET;
	SELECT;
	SELECT_DECL;
	GUARD;
	SYNCHRONISATION;
	SYNC_EXPR;
	ASSIGNMENT;
	PROBABILITY;
	NAIL;
	SYSTEM_DECL;
	SYSTEM_PROCESSES;
	TEMPLATE_INST;
	TEMPLATE_DEF;
	TEMPLATE_REF;
	CHANNEL_EXPR;
	CHAN_PRIORITY;
	TYPE_DEF;
	FUNCTION;
	PARAM;
	VAR_DECL;
	VAR_DEF;
	DECL_TYPE;
	PREFIX;
	PRIMITIVE_TYPE;
	RANGE;
	SCALAR_TYPE;
	STRUCT_TYPE;
	TYPE_REF;
	BLOCK;
	IF;
	WHILE;
	DO_WHILE;
	FOR_LOOP;
	ITERATION;
	RETURN;
	ASSIGNMENT_STMT;
	ARRAY_ACCESS;
	QUALIFIED_ACCESS;
	METHOD_REF;
	VAR_REF;
	INTEGER_LITERAL;
	BOOLEAN_LITERAL;
	PRE_INCREMENT;
	PRE_DECREMENT;
	POST_INCREMENT;
	POST_DECREMENT;
}

@header {
package elteto.ast;

import elteto.ast.ASTNode.*;
}

@lexer::header {
package elteto.ast;
}

@members {
	/**
	 * Set by singleExpressionGoal: every syntax error is thrown out of the rules instead of
	 * being reported and recovered from.
	 */
	private boolean strict = false;

	@Override
	protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
			throws RecognitionException {
		if (strict)
			throw new MismatchedTokenException(ttype, input);
		return super.recoverFromMismatchedToken(input, ttype, follow);
	}

	/** An attribute value without its quotes. */
	private static String unquote(String text) {
		return text.substring(1, text.length() - 1);
	}
}

@rulecatch {
	catch (RecognitionException re) {
		if (strict)
			throw re;
		reportError(re);
		recover(input, re);
		retval.tree = (CommonTree) adaptor.errorNode(input, retval.start, input.LT(-1), re);
	}
}

/*
 * XML structure
 */

xmlFile
	:	NTA_OPEN globalDeclarations template* systemPart QUERIES? NTA_CLOSE EOF
		-> ^(TALVITEC_XML_FILE<TalvitecXmlFile> globalDeclarations
				^(TEMPLATE_LIST<TemplateList> template*) systemPart)
	;

/** One expression and the end of the input, as a goal or a channel name such as c[0]. */
singleExpressionGoal
@init { strict = true; }
	:	expression EOF -> ^(CHANNEL_EXPR<ChannelExpr> expression)
	;

/** The global DeclList is there even without a declaration element. */
globalDeclarations
	:	declarationElement
	|	-> ^(DECL_LIST<DeclList> FUNCTION_LIST<FunctionList>)
	;

declarationElement
	:	DECLARATION_OPEN! declarations[false] DECLARATION_CLOSE!
	;

template
	:	TEMPLATE_OPEN n=nameElement p=parameters? d=declarationElement?
		(l+=location | b+=branchPoint)* initElement t+=transition* TEMPLATE_CLOSE
		-> ^(TEMPLATE<Template>[$n.name] $n $p? $d?
				^(LOCATION_LIST<LocationList> $l*) ^(BRANCH_POINT_LIST<BranchPointList> $b*)
				initElement ^(TRANSITION_LIST<TransitionList> $t*))
	;

nameElement returns [String name]
	:	NAME_OPEN attributes GT ID NAME_CLOSE { $name = $ID.text; }
		-> ^(NAME_ATTRIBUTES<NameAttributes> attributes)
	;

parameters
	:	PARAMETER_OPEN paramList? PARAMETER_CLOSE -> ^(PARAM_LIST<ParamList> paramList?)
	;

location
	:	LOCATION_OPEN attributes GT n=nameElement? (i=invariantLabel | r=rateLabel)* k=locType?
		LOCATION_CLOSE
		-> ^(LOCATION<Location>[$n.name] attributes $n? $i? $r? $k?)
	;

/** LocType's child is the marker token itself: URGENT_LOC or COMMITTED. */
locType
	:	URGENT_LOC -> ^(LOC_TYPE<LocType> URGENT_LOC)
	|	COMMITTED -> ^(LOC_TYPE<LocType> COMMITTED)
	;

invariantLabel
	:	LABEL_INVARIANT attributes GT expression LABEL_CLOSE
		-> ^(INVARIANT<Invariant> attributes expression)
	;

rateLabel
	:	LABEL_EXPONENTIAL_RATE attributes GT r=expression (COLON q=expression)? LABEL_CLOSE
		-> ^(EXPONENTIAL_RATE<ExponentialRate> attributes ^(RATE<Rate> $r $q?))
	;

branchPoint
	:	BRANCHPOINT_OPEN attributes EMPTY_CLOSE -> ^(BRANCH_POINT<BranchPoint> attributes)
	;

initElement
	:	INIT_OPEN ID ASSIGN STRING EMPTY_CLOSE
		-> ^(INIT<Init> LOC_REF<LocRef>[unquote($STRING.text)])
	;

transition
	:	TRANSITION_OPEN source target
		(s=selectLabel | g=guardLabel | y=syncLabel | a=assignmentLabel | p=probabilityLabel)*
		n+=nail* TRANSITION_CLOSE
		-> ^(TRANSITION<Transition> source target $s? $g? $y? $a? $p? ^(NAIL_LIST<NailList> $n+)?)
	;

source
	:	SOURCE_OPEN ID ASSIGN STRING EMPTY_CLOSE
		-> ^(SOURCE<Source> LOC_REF<LocRef>[unquote($STRING.text)])
	;

target
	:	TARGET_OPEN ID ASSIGN STRING EMPTY_CLOSE
		-> ^(TARGET<Target> LOC_REF<LocRef>[unquote($STRING.text)])
	;

/* The label nodes keep their text as written in the file, still escaped. */

selectLabel
	:	LABEL_SELECT attributes GT l=selectList LABEL_CLOSE
		-> ^(SELECT<Select>[$l.text] attributes ^(SELECT_LIST<SelectList> $l))
	;

selectList
	:	selectDecl (COMMA! selectDecl)*
	;

selectDecl
	:	ID COLON declType -> ^(SELECT_DECL<SelectDecl> ID declType)
	;

guardLabel
	:	LABEL_GUARD attributes GT e=expression LABEL_CLOSE
		-> ^(GUARD<Guard>[$e.text] attributes $e)
	;

syncLabel
	:	LABEL_SYNCHRONISATION attributes GT s=syncExpr LABEL_CLOSE
		-> ^(SYNCHRONISATION<Synchronisation>[$s.text] attributes $s)
	;

/** A channel followed by ! (send) or ? (receive). */
syncExpr
	:	postfixExpr
		(	NOT -> ^(SYNC_EXPR<SyncExpr>[ESync.SEND, $text] postfixExpr)
		|	QMARK -> ^(SYNC_EXPR<SyncExpr>[ESync.RECV, $text] postfixExpr)
		)
	;

assignmentLabel
	:	LABEL_ASSIGNMENT attributes GT e=exprList LABEL_CLOSE
		-> ^(ASSIGNMENT<Assignment>[$e.text] attributes ^(EXPR_LIST<ExprList> $e))
	;

probabilityLabel
	:	LABEL_PROBABILITY attributes GT expression LABEL_CLOSE
		-> ^(PROBABILITY<Probability> attributes expression)
	;

nail
	:	NAIL_OPEN attributes EMPTY_CLOSE -> ^(NAIL<Nail> attributes)
	;

attributes
	:	attribute* -> ^(ATTRIBUTE_LIST<AttributeList> attribute*)
	;

attribute
	:	ID ASSIGN STRING -> ATTRIBUTE<Attribute>[$ID.text, unquote($STRING.text)]
	;

systemPart
	:	SYSTEM_OPEN declarations[true] systemLine SYSTEM_CLOSE
		-> ^(SYSTEM_DECL<SystemDecl> declarations systemLine)
	;

/*
 * Declarations
 */

/**
 * The declarations of one text, sorted into lists by kind. FunctionList is always there; the
 * other lists only when they have members. Instantiations belong to the system part only.
 */
declarations[boolean inSystem]
	:	(	t+=typeDef
		|	(CHAN PRIORITY) => c+=chanPriority
		|	(declType ID LPAREN) => f+=function
		|	{inSystem}?=> (ID ASSIGN) => i+=templateInst
		|	v+=varDecl
		)*
		-> {inSystem}? ^(SYSTEM_DECL_LIST<SystemDeclList> ^(FUNCTION_LIST<FunctionList> $f*)
				^(VAR_DECL_LIST<VarDeclList> $v+)? ^(TYPE_DEF_LIST<TypeDefList> $t+)?
				^(CHAN_PRIORITY_LIST<ChanPriorityList> $c+)? ^(TEMPLATE_INST_LIST<TemplateInstList> $i+)?)
		-> ^(DECL_LIST<DeclList> ^(FUNCTION_LIST<FunctionList> $f*)
				^(VAR_DECL_LIST<VarDeclList> $v+)? ^(TYPE_DEF_LIST<TypeDefList> $t+)?
				^(CHAN_PRIORITY_LIST<ChanPriorityList> $c+)?)
	;

varDecl
	:	declType varDefs SEMI -> ^(VAR_DECL<VarDecl> declType ^(VAR_DEF_LIST<VarDefList> varDefs))
	;

varDefs
	:	varDef (COMMA! varDef)*
	;

varDef
	:	ID (LBRACK d+=expression RBRACK)* (ASSIGN initialiser)?
		-> ^(VAR_DEF<VarDef>[$ID.text] ^(ARRAY_DECL<ArrayDecl> $d+)? ^(INITIALISER<Initialiser> initialiser)?)
	;

/** Nested braces are flattened: { {1,2}, {3,4} } gives the values 1, 2, 3, 4 in order. */
initialiser
	:	expression
	|	LBRACE! initialiser (COMMA! initialiser)* RBRACE!
	;

typeDef
	:	TYPEDEF declType varDefs SEMI -> ^(TYPE_DEF<TypeDef> declType ^(VAR_DEF_LIST<VarDefList> varDefs))
	;

/** chan priority a, b < c < default; gives one ChanPriority per level, lowest first. */
chanPriority
	:	CHAN PRIORITY chanPriorityLevel (LT chanPriorityLevel)* SEMI -> chanPriorityLevel+
	;

chanPriorityLevel
	:	chanPriorityItem (COMMA chanPriorityItem)*
		-> ^(CHAN_PRIORITY<ChanPriority> ^(EXPR_LIST<ExprList> chanPriorityItem+))
	;

chanPriorityItem
	:	DEFAULT<Default>
	|	postfixExpr
	;

function
	:	declType ID LPAREN paramList? RPAREN block
		-> ^(FUNCTION<Function>[$ID.text] declType ^(PARAM_LIST<ParamList> paramList?) block)
	;

paramList
	:	param (COMMA! param)*
	;

/** A reference parameter's VarDef has the & token (AMP) as its first child. */
param
	:	declType AMP? ID (LBRACK d+=expression RBRACK)*
		-> ^(PARAM<Param> declType ^(VAR_DEF<VarDef>[$ID.text] AMP? ^(ARRAY_DECL<ArrayDecl> $d+)?))
	;

/** The type comes first in DeclType, then the prefixes. */
declType
	:	prefix* typeId -> ^(DECL_TYPE<DeclType> typeId ^(PREFIX_LIST<PrefixList> prefix+)?)
	;

prefix
	:	(p=CONST | p=URGENT | p=BROADCAST | p=META) -> ^(PREFIX<Prefix> $p)
	;

typeId
	:	INT
		(	LBRACK a=expression COMMA b=expression RBRACK -> ^(RANGE<Range> $a $b)
		|	-> PRIMITIVE_TYPE<PrimitiveType>[EPrimitiveType.INT]
		)
	|	BOOL -> PRIMITIVE_TYPE<PrimitiveType>[EPrimitiveType.BOOL]
	|	CHAN -> PRIMITIVE_TYPE<PrimitiveType>[EPrimitiveType.CHAN]
	|	CLOCK -> PRIMITIVE_TYPE<PrimitiveType>[EPrimitiveType.CLOCK]
	|	VOID -> PRIMITIVE_TYPE<PrimitiveType>[EPrimitiveType.VOID]
	|	SCALAR LBRACK expression RBRACK -> ^(SCALAR_TYPE<Scalar> expression)
	|	STRUCT LBRACE varDecl+ RBRACE -> ^(STRUCT_TYPE<Struct> ^(VAR_DECL_LIST<VarDeclList> varDecl+))
	|	ID -> TYPE_REF<TypeRef>[$ID.text]
	;

/** P1 = Proc(1, x); */
templateInst
	:	n=ID ASSIGN t=ID LPAREN argumentList? RPAREN SEMI
		-> ^(TEMPLATE_INST<TemplateInst> TEMPLATE_DEF<TemplateDef>[$n.text]
				^(TEMPLATE_REF<TemplateRef>[$t.text] ^(ARGUMENT_LIST<ArgumentList> argumentList?)))
	;

/** system A, B < C; lists every process in order. */
systemLine
	:	SYSTEM p+=processRef ((COMMA | LT) p+=processRef)* SEMI
		-> ^(SYSTEM_PROCESSES<SystemProcesses> ^(PRIORITY_EXPR_LIST<PriorityExprList> $p+))
	;

processRef
	:	ID -> VAR_REF<VarRef>[$ID.text]
	;

/*
 * Statements
 */

/** Local declarations come before the statements. StmntList is always there. */
block
	:	LBRACE (t+=typeDef | v+=varDecl)* s+=blockStatement* RBRACE
		-> ^(BLOCK<Block> ^(TYPE_DEF_LIST<TypeDefList> $t+)? ^(VAR_DECL_LIST<VarDeclList> $v+)?
				^(STMNT_LIST<StmntList> $s*))
	;

/** An empty statement adds nothing to a statement list. */
blockStatement
	:	SEMI ->
	|	nonEmptyStatement
	;

statement
	:	nonEmptyStatement
	|	SEMI -> ^(BLOCK<Block> STMNT_LIST<StmntList>)
	;

nonEmptyStatement
	:	block
	|	expression SEMI!
	|	IF_KW LPAREN expression RPAREN s=statement (options { greedy = true; } : ELSE e=statement)?
		-> ^(IF<If> expression $s $e?)
	|	WHILE_KW LPAREN expression RPAREN statement -> ^(WHILE<While> expression statement)
	|	DO statement WHILE_KW LPAREN expression RPAREN SEMI -> ^(DO_WHILE<DoWhile> statement expression)
	|	(FOR LPAREN ID COLON) => FOR LPAREN ID COLON declType RPAREN statement
		-> ^(ITERATION<Iteration>[$ID.text] declType statement)
	|	FOR LPAREN i=exprList? SEMI c=exprList? SEMI u=exprList? RPAREN statement
		-> ^(FOR_LOOP<ForLoop> ^(EXPR_LIST<ExprList> $i?) ^(EXPR_LIST<ExprList> $c?)
				^(EXPR_LIST<ExprList> $u?) statement)
	|	RETURN_KW expression? SEMI -> ^(RETURN<Return> expression?)
	;

/*
 * Expressions, from the lowest precedence to the highest
 */

exprList
	:	expression (COMMA! expression)*
	;

expression
	:	quantifier
	|	assignExpr
	;

/** forall, exists and sum take the rest of the expression as their body. */
quantifier
	:	(FORALL<ForAll>^ | EXISTS<Exists>^ | SUM<Sum>^) LPAREN! ID COLON! declType RPAREN! expression
	;

assignExpr
	:	t=ternaryExpr
		(	assignOp r=assignExpr -> ^(ASSIGNMENT_STMT<AssignmentStmt> assignOp $t $r)
		|	-> $t
		)
	;

assignOp
	:	ASSIGN<AssignOp>
	|	COLON_ASSIGN<AssignOp>
	|	PLUS_ASSIGN<PlusAssignOp>
	|	MINUS_ASSIGN<MinusAssignOp>
	|	STAR_ASSIGN<MultAssignOp>
	|	SLASH_ASSIGN<DivideAssignOp>
	|	PERCENT_ASSIGN<RemainderAssignOp>
	|	SHL_ASSIGN<LeftShiftAssignOp>
	|	SHR_ASSIGN<RightShiftAssignOp>
	|	AMP_ASSIGN<BitwiseAndAssignOp>
	|	CARET_ASSIGN<BitwiseXorAssignOp>
	|	BAR_ASSIGN<BitwiseOrAssignOp>
	;

ternaryExpr
	:	implyExpr (QMARK<TernaryOp>^ expression COLON! ternaryExpr)?
	;

implyExpr
	:	orExpr (IMPLY<ImplyOp>^ orExpr)*
	;

orExpr
	:	andExpr ((OR_KW<OrOp>^ | OR<LogicOrOp>^) andExpr)*
	;

andExpr
	:	notExpr ((AND_KW<AndOp>^ | AND<LogicalAndOp>^) notExpr)*
	;

notExpr
	:	NOT_KW<UnaryNotOp>^ notExpr
	|	bitOrExpr
	;

bitOrExpr
	:	bitXorExpr (BAR<BitwiseInclOrOp>^ bitXorExpr)*
	;

bitXorExpr
	:	bitAndExpr (CARET<BitwiseExclOrOp>^ bitAndExpr)*
	;

bitAndExpr
	:	equalityExpr (AMP<BitwiseAndOp>^ equalityExpr)*
	;

equalityExpr
	:	relationalExpr ((EQ<EqualOp>^ | NEQ<NotEqualOp>^) relationalExpr)*
	;

relationalExpr
	:	minMaxExpr ((LT<LtOp>^ | LE<LtEqualOp>^ | GT<GtOp>^ | GE<GtEqualOp>^) minMaxExpr)*
	;

minMaxExpr
	:	shiftExpr ((MIN<MinOp>^ | MAX<MaxOp>^) shiftExpr)*
	;

shiftExpr
	:	additiveExpr ((SHL<LeftShiftOp>^ | SHR<RightShiftOp>^) additiveExpr)*
	;

additiveExpr
	:	multExpr ((PLUS<PlusOp>^ | MINUS<MinusOp>^) multExpr)*
	;

multExpr
	:	unaryExpr ((STAR<MultOp>^ | SLASH<DivisionOp>^ | PERCENT<RemainderOp>^) unaryExpr)*
	;

unaryExpr
	:	MINUS<UnaryMinusOp>^ unaryExpr
	|	PLUS<UnaryPlusOp>^ unaryExpr
	|	NOT<UnaryNotOp>^ unaryExpr
	|	INC unaryExpr -> ^(PRE_INCREMENT<PreIncrementOp> unaryExpr)
	|	DEC unaryExpr -> ^(PRE_DECREMENT<PreDecrementOp> unaryExpr)
	|	postfixExpr
	;

postfixExpr
	:	(primaryExpr -> primaryExpr)
		(	LBRACK expression RBRACK -> ^(ARRAY_ACCESS<ArrayAccess> $postfixExpr expression)
		|	DOT ID -> ^(QUALIFIED_ACCESS<QualifiedAcess>[$ID.text] $postfixExpr)
		|	INC -> ^(POST_INCREMENT<PostIncrement> $postfixExpr)
		|	DEC -> ^(POST_DECREMENT<PostDecrement> $postfixExpr)
		|	PRIME -> ^(PRIME<Prime> $postfixExpr)
		)*
	;

primaryExpr
	:	NAT -> INTEGER_LITERAL<IntegerLiteral>[Integer.parseInt($NAT.text)]
	|	TRUE -> BOOLEAN_LITERAL<BooleanLiteral>[true]
	|	FALSE -> BOOLEAN_LITERAL<BooleanLiteral>[false]
	|	ID LPAREN argumentList? RPAREN
		-> ^(METHOD_REF<MethodRef> VAR_REF<VarRef>[$ID.text] ^(ARGUMENT_LIST<ArgumentList> argumentList?))
	|	ID -> VAR_REF<VarRef>[$ID.text]
	|	LPAREN! expression RPAREN!
	;

argumentList
	:	expression (COMMA! expression)*
	;

/*
 * Lexer. XML markup and the texts share one token stream: a < always opens a tag, while
 * &lt; &gt; &amp; stand for < > & in the texts (a raw > is accepted too).
 */

XML_DECLARATION	: '<?' (options { greedy = false; } : .)* '?>' { $channel = HIDDEN; } ;
DOCTYPE			: '<!DOCTYPE' ~'>'* '>' { $channel = HIDDEN; } ;
XML_COMMENT		: '<!--' (options { greedy = false; } : .)* '-->' { $channel = HIDDEN; } ;

NTA_OPEN			: '<nta>' ;
NTA_CLOSE			: '</nta>' ;
DECLARATION_OPEN	: '<declaration>' ;
DECLARATION_CLOSE	: '</declaration>' ;
TEMPLATE_OPEN		: '<template>' ;
TEMPLATE_CLOSE		: '</template>' ;
NAME_OPEN			: '<name' ;
NAME_CLOSE			: '</name>' ;
PARAMETER_OPEN		: '<parameter>' ;
PARAMETER_CLOSE		: '</parameter>' ;
LOCATION_OPEN		: '<location' ;
LOCATION_CLOSE		: '</location>' ;
URGENT_LOC			: '<urgent' XML_SPACE? '/>' ;
COMMITTED			: '<committed' XML_SPACE? '/>' ;
BRANCHPOINT_OPEN	: '<branchpoint' ;
INIT_OPEN			: '<init' ;
TRANSITION_OPEN		: '<transition>' ;
TRANSITION_CLOSE	: '</transition>' ;
SOURCE_OPEN			: '<source' ;
TARGET_OPEN			: '<target' ;
NAIL_OPEN			: '<nail' ;
SYSTEM_OPEN			: '<system>' ;
SYSTEM_CLOSE		: '</system>' ;
/** The queries are accepted and ignored. */
QUERIES				: '<queries>' (options { greedy = false; } : .)* '</queries>' ;

LABEL_INVARIANT			: LABEL_KIND '"invariant"' ;
LABEL_EXPONENTIAL_RATE	: LABEL_KIND '"exponentialrate"' ;
LABEL_SELECT			: LABEL_KIND '"select"' ;
LABEL_GUARD				: LABEL_KIND '"guard"' ;
LABEL_SYNCHRONISATION	: LABEL_KIND '"synchronisation"' ;
LABEL_ASSIGNMENT		: LABEL_KIND '"assignment"' ;
LABEL_PROBABILITY		: LABEL_KIND '"probability"' ;
LABEL_CLOSE				: '</label>' ;
fragment LABEL_KIND		: '<label' XML_SPACE 'kind' XML_SPACE? '=' XML_SPACE? ;
fragment XML_SPACE		: (' ' | '\t' | '\r' | '\n')+ ;

EMPTY_CLOSE	: '/>' ;
STRING		: '"' ~'"'* '"' ;

// keywords
INT			: 'int' ;
BOOL		: 'bool' ;
CHAN		: 'chan' ;
CLOCK		: 'clock' ;
VOID		: 'void' ;
SCALAR		: 'scalar' ;
STRUCT		: 'struct' ;
TYPEDEF		: 'typedef' ;
CONST		: 'const' ;
URGENT		: 'urgent' ;
BROADCAST	: 'broadcast' ;
META		: 'meta' ;
PRIORITY	: 'priority' ;
DEFAULT		: 'default' ;
IF_KW		: 'if' ;
ELSE		: 'else' ;
WHILE_KW	: 'while' ;
DO			: 'do' ;
FOR			: 'for' ;
RETURN_KW	: 'return' ;
TRUE		: 'true' ;
FALSE		: 'false' ;
NOT_KW		: 'not' ;
AND_KW		: 'and' ;
OR_KW		: 'or' ;
IMPLY		: 'imply' ;
FORALL		: 'forall' ;
EXISTS		: 'exists' ;
SUM			: 'sum' ;
SYSTEM		: 'system' ;

// operators; the longest match wins, so &amp;&amp; is AND and not two AMPs
AND				: '&amp;&amp;' ;
AMP_ASSIGN		: '&amp;=' ;
AMP				: '&amp;' ;
SHL_ASSIGN		: '&lt;&lt;=' ;
SHL				: '&lt;&lt;' ;
LE				: '&lt;=' ;
MIN				: '&lt;?' ;
LT				: '&lt;' ;
SHR_ASSIGN		: '&gt;&gt;=' | '>>=' ;
SHR				: '&gt;&gt;' | '>>' ;
GE				: '&gt;=' | '>=' ;
MAX				: '&gt;?' | '>?' ;
GT				: '&gt;' | '>' ;
OR				: '||' ;
BAR_ASSIGN		: '|=' ;
BAR				: '|' ;
CARET_ASSIGN	: '^=' ;
CARET			: '^' ;
EQ				: '==' ;
NEQ				: '!=' ;
NOT				: '!' ;
COLON_ASSIGN	: ':=' ;
ASSIGN			: '=' ;
PLUS_ASSIGN		: '+=' ;
MINUS_ASSIGN	: '-=' ;
STAR_ASSIGN		: '*=' ;
SLASH_ASSIGN	: '/=' ;
PERCENT_ASSIGN	: '%=' ;
INC				: '++' ;
DEC				: '--' ;
PLUS			: '+' ;
MINUS			: '-' ;
STAR			: '*' ;
SLASH			: '/' ;
PERCENT			: '%' ;
QMARK			: '?' ;
COLON			: ':' ;
COMMA			: ',' ;
SEMI			: ';' ;
DOT				: '.' ;
PRIME			: '\'' ;
LPAREN			: '(' ;
RPAREN			: ')' ;
LBRACK			: '[' ;
RBRACK			: ']' ;
LBRACE			: '{' ;
RBRACE			: '}' ;

ID	: ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9')* ;
NAT	: '0'..'9'+ ;

/** A line comment also ends where a tag begins. */
LINE_COMMENT	: '//' ~('\n' | '\r' | '<')* { $channel = HIDDEN; } ;
BLOCK_COMMENT	: '/*' (options { greedy = false; } : .)* '*/' { $channel = HIDDEN; } ;
WS				: (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

/** Any other character becomes a token of its own, which no parser rule accepts. */
BAD_CHAR		: . ;
